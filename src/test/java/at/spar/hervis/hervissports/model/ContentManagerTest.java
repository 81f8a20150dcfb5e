/*
 * Checks two ContentManager rules on a running app. Beacon statistics kept on disk that cannot be
 * read, or whose duration is too long, are deleted without being sent. Unlocking a coupon that is
 * already unlocked keeps its first unlock time.
 */
package at.spar.hervis.hervissports.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import at.spar.hervis.hervissports.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.Device;

public class ContentManagerTest extends AppTest {

	@Test
	public void brokenAndOverlongBeaconStatisticsAreDroppedUnsent() throws Exception {
		File kept = new File(app.getDir("statistics", Context.MODE_PRIVATE), "beacons");
		kept.mkdirs();
		// One file holds cut-off JSON and the other a duration of Integer.MAX_VALUE. Opening the
		// store resends the kept statistics, and both files are expected to be gone without a
		// send.
		Files.writeString(new File(kept, "1").toPath(), "{\"beaconId\":");
		Files.writeString(new File(kept, "2").toPath(), "{\"beaconId\":12,\"timestamp\":\"2026-12-01 10:00:00\",\"duration\":2147483647}");
		openStore(0);
		Device.waitFor(() -> kept.list().length == 0);

		// With a null REST client and the largest int as duration, the statistic is expected to be
		// neither kept on disk nor sent.
		ContentManager.getInstance().sendBeaconStatistics(null, 12, System.currentTimeMillis(), Integer.MAX_VALUE);
		assertEquals(0, kept.list().length);
		assertFalse(String.join("\n", server.statistics()).contains("\"beacon\""));
	}

	@Test
	public void aCouponAlreadyUnlockedIsNotUnlockedAgain() throws Exception {
		openStore(0);
		ContentManager.getInstance().unlockCouponWithId(31);
		long unlocked = ContentManager.getInstance().getUnlockedCoupons().get(0).getTimeUnlocked();
		// The pause makes a second unlock time measurably different, so an unchanged time shows
		// the coupon was not unlocked again.
		Thread.sleep(5);
		ContentManager.getInstance().unlockCouponWithId(31);
		assertEquals(1, ContentManager.getInstance().getUnlockedCoupons().size());
		assertEquals(unlocked, ContentManager.getInstance().getUnlockedCoupons().get(0).getTimeUnlocked());
	}
}
