/*
 * Opens a store from the store list and checks what the store screen fetches and keeps: the
 * current store, its extracted content files and its saved JSON. It also checks the behaviour when
 * requests go to a port where nothing answers, both with a store saved earlier and with none.
 */
package at.spar.hervis.hervissports.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import at.spar.hervis.hervissports.AppTest;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.model.ContentManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

public class MainActivityTest extends AppTest {

	@Test
	public void tapOnAStoreOpensItAndDownloadsItsContent() {
		MainActivity_ main = openStore(0);
		assertEquals(1, main.mStoreId);
		assertEquals("Vienna Mariahilf", ContentManager.getInstance().getCurrentStore().getName());
		String[] served = new File("stubs/data/content/store_1").list();
		String[] extracted = new File(app.getDir("content", Context.MODE_PRIVATE), "store_1").list();
		// Both listings are sorted because File.list gives names in no set order; equal arrays
		// mean each served file, and nothing else, was extracted.
		Arrays.sort(served);
		Arrays.sort(extracted);
		assertArrayEquals(served, extracted);
		assertTrue(prefs.getString("store_1", "").contains("\"Vienna Mariahilf\""));
	}

	@Test
	public void serverAwayOpensTheSavedStore() throws Exception {
		openStore(0);
		dropSingletons();
		Device.serverAway();
		startMain(1);
		// The store loads in the background, so the main looper is idled until the store is set,
		// failing after ten seconds.
		Device.waitFor(() -> ContentManager.getInstance().getCurrentStore() != null);
		assertEquals("Vienna Mariahilf", ContentManager.getInstance().getCurrentStore().getName());
	}

	@Test
	public void serverAwayWithNothingSavedToastsFailure() throws Exception {
		Device.serverAway();
		MainActivity_ main = startMain(1);
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.get_store_info_failed), ShadowToast.getTextOfLatestToast());
	}

	private MainActivity_ startMain(int storeId) {
		return Device.start(MainActivity_.intent(app).mStoreId(storeId).get());
	}
}
