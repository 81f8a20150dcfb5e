/*
 * Walks from a store's screen through the paperchase info screen to the paperchase and feeds it
 * beacon sightings through the base test class. The state is read back from the badge images, the
 * info text, whether the coupon view is enabled and how many badges are kept in preferences. One
 * test holds background tasks back to find a beacon before the badges load. The After method then
 * puts the default executor back, so no held tasks leak into the next test.
 */
package at.spar.hervis.hervissports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import at.spar.hervis.hervissports.AppTest;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.model.ContentManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.Device;

public class PaperchaseActivityTest extends AppTest {

	/** From the store's screen through the paperchase info to its start button, tapped. */
	private PaperchaseInfoActivity_ paperchaseInfo() {
		MainActivity_ main = openStore(0);
		main.findViewById(R.id.btnPaperchase).performClick();
		PaperchaseInfoActivity_ info = Device.startNext(main);
		info.findViewById(R.id.btnStart).performClick();
		return info;
	}

	/** The paperchase, its badges loaded. */
	private PaperchaseActivity_ startPaperchase() {
		return paperchase(Device.startNext(paperchaseInfo()));
	}

	private PaperchaseActivity_ paperchase(PaperchaseActivity_ paperchase) {
		// An empty info text means the badges are not loaded yet; waitFor idles the main looper
		// until the text is filled, for ten seconds at most.
		Device.waitFor(() -> paperchase.mTvPaperchaseInfo.getText().length() > 0);
		return paperchase;
	}

	private static Bitmap bitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/** Per badge what it shows: L its locked image, 1 to 4 its own, ? anything else. */
	private static String badges(PaperchaseActivity_ paperchase) {
		// Index 0 is the locked image, so a match at index i gives L for 0 and the digit i
		// otherwise. The loop does not stop at a match, so the last matching image decides.
		int[] images = { R.drawable.badge_locked, R.drawable.badge1, R.drawable.badge2, R.drawable.badge3, R.drawable.badge4 };
		String shown = "";
		for (int id : new int[] { R.id.badge1, R.id.badge2, R.id.badge3, R.id.badge4 }) {
			// getCurrent picks the layer actually shown before the pixels are compared with
			// sameAs. A null drawable keeps the mark ?.
			Drawable drawable = ((ImageView) paperchase.findViewById(id)).getDrawable();
			String mark = "?";
			for (int i = 0; drawable != null && i < images.length; i++)
				if (bitmap(drawable.getCurrent()).sameAs(bitmap(paperchase.getDrawable(images[i]))))
					mark = i == 0 ? "L" : String.valueOf(i);
			shown += mark;
		}
		// For example, four locked badges and no coupon give "LLLL 0 of 4 badges found", and "
		// coupon" is added only when the coupon view is enabled.
		return shown + " " + paperchase.mTvPaperchaseInfo.getText() + (paperchase.mCouponView.isEnabled() ? " coupon" : "");
	}

	/** A paperchase beacon found for the first time, and its badge kept. */
	private void find(String minor) {
		int kept = keptBadges();
		range(beacon("200", minor, 1.0));
		range();
		// Waits until one more "true" is kept than before the sighting. A beacon whose badge is
		// already kept adds none, so this wait would time out after ten seconds.
		Device.waitFor(() -> keptBadges() == kept + 1);
	}

	private int keptBadges() {
		// The limit -1 keeps trailing empty parts. "true,false,true" splits into "", ",false," and
		// "", which gives 2, while dropping the trailing part would give 1. An empty string gives
		// one part and so 0.
		return prefs.getString("paperchase_badges", "").split("true", -1).length - 1;
	}

	@Test
	public void foundBeaconsEnableTheirBadgesAndAllFourUnlockTheCoupon() {
		PaperchaseActivity_ paperchase = startPaperchase();
		assertEquals("LLLL 0 of 4 badges found", badges(paperchase));

		find("2");
		assertEquals("L2LL 1 of 4 badges found", badges(paperchase));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(paperchase.getString(R.string.paperchase_popup_header),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvHeader)).getText().toString());

		// A store beacon is no badge
		range(beacon("100", "2", 0.4));
		range();
		assertEquals("L2LL 1 of 4 badges found", badges(paperchase));

		// A fresh paperchase screen must read the kept badge back rather than start over.
		paperchase = paperchase(Device.start(PaperchaseActivity_.intent(app).get()));
		assertEquals("L2LL 1 of 4 badges found", badges(paperchase));

		find("1");
		find("4");
		// Three of the four badges unlock nothing yet.
		assertTrue(ContentManager.getInstance().getUnlockedCoupons().isEmpty());
		find("3");
		assertEquals("1234 Paperchase finished: your coupon is unlocked! coupon", badges(paperchase));
		assertEquals(32, ContentManager.getInstance().getUnlockedCoupons().get(0).getId());
	}

	/**
	 * Runs after every test, so an executor swapped by a test cannot keep holding tasks in the
	 * next one.
	 */
	@After
	public void backgroundRunsAgain() {
		BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
	}

	@Test
	public void aBadgeFoundBeforeTheBadgesAreLoadedIsKept() {
		PaperchaseInfoActivity_ info = paperchaseInfo();
		List<Runnable> held = new ArrayList<>();
		// Background tasks are only collected, so the screen starts with its badges unloaded and
		// the sighting below comes before them.
		BackgroundExecutor.setExecutor(held::add);
		PaperchaseActivity_ paperchase = Device.startNext(info);
		range(beacon("200", "3", 1.0));

		// The default executor is back before the held tasks run, so whatever they schedule runs
		// normally.
		BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
		held.forEach(Runnable::run);
		paperchase(paperchase);
		assertEquals("LL3L 1 of 4 badges found", badges(paperchase));
	}

	@Test
	public void anExpiredCouponStartsThePaperchaseOver() {
		startPaperchase();
		for (String minor : new String[] { "1", "2", "3", "4" })
			find(minor);
		// The new screen after expiry shows every badge locked, while clearing the kept badges
		// finishes in the background, hence the wait afterwards.
		expireUnlockedCoupons();

		PaperchaseActivity_ paperchase = paperchase(Device.start(PaperchaseActivity_.intent(app).get()));
		assertEquals("LLLL 0 of 4 badges found", badges(paperchase));
		Device.waitFor(() -> keptBadges() == 0);
	}
}
