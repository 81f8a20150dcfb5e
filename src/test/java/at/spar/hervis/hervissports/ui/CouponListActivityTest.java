/*
 * Unlocks a coupon by keeping beacon 11 in reach for a minute, then opens the coupon list from the
 * store screen and checks its single row, with name and image. It then moves the unlock time back
 * a day and opens the list again; the list should now be empty and the coupon's image file
 * deleted.
 */
package at.spar.hervis.hervissports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import at.spar.hervis.hervissports.AppTest;
import at.spar.hervis.hervissports.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

import stubs.Device;

public class CouponListActivityTest extends AppTest {

	@Test
	public void listsTheUnlockedCouponsUntilTheyExpire() {
		MainActivity_ main = openStore(0);
		range(beacon("100", "1", 1.0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

		main.findViewById(R.id.btnCoupons).performClick();
		CouponListActivity_ coupons = Device.startNext(main);
		assertEquals(List.of("Shoe coupon"), rows(coupons.mCouponList));
		ImageView image = coupons.mCouponList.getAdapter().getView(0, null, coupons.mCouponList).findViewById(R.id.image);
		assertEquals(0xFF43A047, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

		// The kept file is the en one, matching the English content chosen in this run.
		File file = new File(app.getDir("coupons", Context.MODE_PRIVATE), "coupon_31_en");
		assertTrue(file.exists());
		// Moving timeUnlocked a day back puts the coupon past its expiry, so the reopened list
		// drops it and its file is removed.
		expireUnlockedCoupons();
		coupons = Device.start(CouponListActivity_.intent(app).get());
		assertEquals(0, coupons.mCouponList.getAdapter().getCount());
		assertFalse(file.exists());
	}
}
