/*
 * Checks the start screen's store list: which stores come from the server and are kept in
 * preferences, and the kept list when the server does not answer. It also checks the toast and the
 * hidden views when nothing is kept, and the geofences registered for the listed stores.
 */
package at.spar.hervis.hervissports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import at.spar.hervis.hervissports.AppTest;
import at.spar.hervis.hervissports.R;

import com.google.android.gms.location.LocationClient;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

public class StartActivityTest extends AppTest {

	@Test
	public void listsTheVisibleStoresOfTheServerAndKeepsThem() {
		StartActivity_ start = storeList();
		assertEquals(List.of("Vienna Mariahilf", "Graz Center"), rows(start.mStoreList));
		// The kept JSON holds a store that the list does not show, so the list is a selection of
		// what is kept.
		assertTrue(prefs.getString("stores", "").contains("\"Test store\""));
	}

	@Test
	public void serverAwayListsTheKeptStores() throws Exception {
		storeList();
		Device.serverAway();
		StartActivity_ start = storeList();
		assertEquals(List.of("Vienna Mariahilf", "Graz Center"), rows(start.mStoreList));
	}

	@Test
	public void serverAwayWithNothingKeptToastsAndHidesTheSpinner() throws Exception {
		Device.serverAway();
		StartActivity_ start = open(StartActivity_.class);
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(start.getString(R.string.get_stores_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, start.findViewById(R.id.progressBar).getVisibility());
		// With no stores at all, both the spinner and the empty list are gone, and only the toast
		// is left.
		assertEquals(View.GONE, start.findViewById(R.id.storeList).getVisibility());
	}

	@Test
	public void listedStoresGetGeofencesThatCanBeRemovedAndAreReaddedOnRetry() {
		StartActivity_ start = storeList();
		// The test LocationClient records request ids in a shared map; the wait idles the main
		// looper until exactly these two are registered.
		Device.waitFor(() -> LocationClient.GEOFENCES.keySet().equals(Set.of("1", "2")));

		// Play services resolved a failed connection: the last request runs again
		LocationClient.GEOFENCES.clear();
		start.onActivityResult(9000, Activity.RESULT_OK, null);
		// The test LocationClient adds geofences at once, so the map is filled again as soon as
		// onActivityResult returns.
		assertEquals(Set.of("1", "2"), LocationClient.GEOFENCES.keySet());

		start.unregisterGeofences();
		// Removal clears every entry, so none of the screen's geofences is left registered.
		assertTrue(LocationClient.GEOFENCES.isEmpty());
	}
}
