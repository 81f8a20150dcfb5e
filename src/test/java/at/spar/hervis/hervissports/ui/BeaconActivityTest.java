/*
 * Drives the store screen in German through beacon events and checks the popups, coupons and
 * statistics that follow. popup ranges beacon 11 at one meter and steps the main looper to show
 * that its message appears after exactly one minute and not at 59 seconds. The tests check the
 * popup's content and the unlocked coupon, and that the renew delay blocks a second popup. They
 * also check that the link opens a URL and reports a content statistic. A beacon statistic is
 * expected to be sent on loss, or kept on disk while the server is away and sent once a beacon
 * screen resumes.
 */
package at.spar.hervis.hervissports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.spar.hervis.hervissports.AppTest;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.Coupon;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.Device;

public class BeaconActivityTest extends AppTest {

	private MainActivity_ mMain;

	@Before
	public void openTheStoreInGerman() {
		// Set before the store opens, so the German contents are chosen; backToEnglish restores US
		// for the other tests.
		Locale.setDefault(Locale.GERMAN);
		mMain = openStore(0);
	}

	@After
	public void backToEnglish() {
		Locale.setDefault(Locale.US);
	}

	/** Beacon 11 in reach, and its popup after its delay of a minute. */
	private Dialog popup() {
		range(beacon("100", "1", 1.0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		// Nothing may show at 59 seconds; one more second finishes the timer.
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	@Test
	public void beaconInReachPopsUpItsMessageAfterItsDelayAndUnlocksItsCoupon() {
		Dialog dialog = popup();
		assertEquals("Laufschuhe", ((TextView) dialog.findViewById(R.id.tvHeader)).getText().toString());
		assertEquals("Neue Modelle eingetroffen.", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
		ImageView image = dialog.findViewById(R.id.image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(0xFFFB8C00, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

		Coupon coupon = ContentManager.getInstance().getUnlockedCoupons().get(0);
		assertEquals(31, coupon.getId());
		// The coupon image is stored as a file named by coupon id and language in the coupons
		// directory.
		assertTrue(new File(app.getDir("coupons", Context.MODE_PRIVATE), "coupon_31_de").exists());

		// Lost and found again within its renew delay: no second popup
		dialog.dismiss();
		// At 50 m the beacon is out of reach and is lost. The next cycle finds it again within its
		// renew delay, so two idle minutes add no popup.
		range(beacon("100", "1", 50));
		range(beacon("100", "1", 1.0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void linkOpensItsUrlAndSendsAContentStatistic() throws Exception {
		popup().findViewById(R.id.btnLink).performClick();
		Intent view = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://beacon.example/de/laufen", view.getDataString());
		Device.waitFor(() -> statistics().contains("\"contentId\":117"));
	}

	@Test
	public void lostBeaconSendsABeaconStatistic() {
		// For beacon 2 the reach is half a meter, so 0.3 m is in reach and 1.0 m is not; the
		// second cycle loses the beacon and sends the statistic.
		range(beacon("100", "2", 0.3));
		range(beacon("100", "2", 1.0));
		// waitFor is needed because the statistic is sent from a background thread.
		Device.waitFor(() -> statistics().matches("\\{\"user\":\"2\",\"kind\":\"beacon\",.*\"duration\":\\d+,\"beaconId\":12}}"));
	}

	@Test
	public void offlineBeaconStatisticIsKeptAndSentWhenABeaconScreenResumes() throws Exception {
		File kept = new File(app.getDir("statistics", Context.MODE_PRIVATE), "beacons");
		// With the server away, the send fails and the statistic is written to the beacons
		// directory instead.
		Device.serverAway();
		range(beacon("100", "2", 0.3));
		range(beacon("100", "2", 1.0));
		Device.waitFor(() -> kept.list() != null && kept.list().length == 1);

		Device.useServer(server);
		// Resuming another beacon screen resends the kept statistic, which empties the directory
		// now that the server is back.
		open(PaperchaseInfoActivity_.class);
		Device.waitFor(() -> kept.list().length == 0);
		assertTrue(statistics().contains("\"beaconId\":12"));
	}

	private String statistics() {
		try {
			// A failure to read what the server received becomes an AssertionError, so the waitFor
			// lambdas need not handle IOException.
			return String.join("\n", server.statistics());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
