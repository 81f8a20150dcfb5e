/*
 * Checks how the scanner turns ranging cycles into found and lost beacons once the first store is
 * open. A beacon counts only inside its trigger distance, only the first beacon in reach within a
 * cycle is taken, and a cycle without it frees it. Every registered listener hears each event.
 * range hands one cycle to the scanner's notifier, and popups counts the dialogs the screen has
 * shown.
 */
package at.spar.hervis.hervissports.beacon;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import at.spar.hervis.hervissports.AppTest;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.model.EvoBeacon;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BeaconScannerTest extends AppTest {

	@Before
	public void openTheStore() {
		openStore(0);
	}

	private static int popups() {
		return ShadowDialog.getShownDialogs().size();
	}

	private static String lastPopupHeader() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvHeader)).getText().toString();
	}

	@Test
	public void eachBeaconIsFoundWithinItsTriggerDistanceOnly() {
		// immediate: half a meter
		range(beacon("100", "2", 0.7));
		assertEquals(0, popups());
		range(beacon("100", "2", 0.4));
		assertEquals("Checkout", lastPopupHeader());
		// The empty cycle loses the current beacon, so the next one can be found.
		range();

		// far: 30 meters
		range(beacon("100", "3", 25));
		assertEquals("Entrance", lastPopupHeader());
		range();

		// an unknown distance counts as near: 2 meters
		range(beacon("100", "4", 2.5));
		assertEquals(2, popups());
		range(beacon("100", "4", 1.5));
		assertEquals("Ski corner", lastPopupHeader());
	}

	@Test
	public void onlyTheFirstBeaconInReachOfACycleIsFound() {
		// Both beacons are in reach, yet only the first in the list gives a popup.
		range(beacon("100", "2", 0.4), beacon("100", "3", 1));
		assertEquals(1, popups());
		assertEquals("Checkout", lastPopupHeader());
	}

	@Test
	public void aVanishedBeaconMakesRoomForTheNextWhileOthersAreOutOfReach() {
		range(beacon("100", "2", 0.4));
		assertEquals("Checkout", lastPopupHeader());
		// Beacon 3 at 40 m is beyond its 30 m reach, so nothing is current and beacon 4 can be
		// found next.
		range(beacon("100", "3", 40));
		range(beacon("100", "4", 1.5));
		assertEquals("Ski corner", lastPopupHeader());
	}

	@Test
	public void everyListenerHearsOfTheBeaconsFoundAndLost() {
		List<String> heard = new ArrayList<>();
		BeaconScanner.getInstance().registerListener(new BeaconListener() {
			public void onBeaconFound(Beacon beacon) {
				heard.add("found " + beacon.getId3());
			}

			public void onBeaconLost(Beacon beacon, int beaconId, long timeEntered) {
				heard.add("lost " + beaconId);
			}

			public void onMessageTimerFinished(EvoBeacon evoBeacon) {
			}
		});
		range(beacon("100", "2", 0.4));
		range();
		range(beacon("100", "3", 1));
		// The lost event carries beacon id 12, not the minor 2 that the found event shows.
		assertEquals(List.of("found 2", "lost 12", "found 3"), heard);
		// The screen also heard both finds, so it showed two popups.
		assertEquals(2, popups());
	}
}
