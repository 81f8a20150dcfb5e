package at.spar.hervis.hervissports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.spar.hervis.hervissports.beacon.BeaconScanner;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.ui.MainActivity_;
import at.spar.hervis.hervissports.ui.StartActivity_;

import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.StoreServer;

/**
 * Each test starts on a fresh app: the process-wide singletons are dropped, as a new process
 * would have them, and the store server stand-in is up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	protected Application app;
	protected SharedPreferences prefs;
	protected StoreServer server;

	@Before
	public void freshApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		dropSingletons();
		LocationClient.GEOFENCES.clear();
		// The radio: Bluetooth LE is there, and it tells a beacon's distance from its signal
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
		server = Device.startServer();
	}

	/** Drops what the process keeps in memory, as a restart of the app would. */
	protected static void dropSingletons() throws Exception {
		for (Class<?> singleton : new Class<?>[] { ContentManager.class, BeaconScanner.class, BeaconManager.class }) {
			java.lang.reflect.Field instance = singleton.getDeclaredField(singleton == BeaconManager.class ? "sInstance" : "mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected <T extends Activity> T open(Class<T> screen) {
		return Device.start(new Intent(app, screen));
	}

	/** The store list once it shows. */
	protected StartActivity_ storeList() {
		StartActivity_ start = open(StartActivity_.class);
		ListView list = (ListView) start.findViewById(R.id.storeList);
		Device.waitFor(() -> list.getVisibility() == View.VISIBLE);
		return start;
	}

	/** Taps the store at the position of the list and waits until its content is downloaded and scanning runs. */
	protected MainActivity_ openStore(int position) {
		StartActivity_ start = storeList();
		ListView list = (ListView) start.findViewById(R.id.storeList);
		shadowOf(list).performItemClick(position);
		MainActivity_ main = Device.startNext(start);
		String saved = "store_" + main.getIntent().getIntExtra("mStoreId", -1);
		Device.waitFor(() -> prefs.contains(saved) && !BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
		return main;
	}

	/** A beacon of the store's UUID as the radio reports it, at the distance given in meters. */
	protected static Beacon beacon(String major, String minor, double meters) {
		return new Beacon.Builder().setId1(UUID).setId2(major).setId3(minor).setTxPower(-59)
				.setRssi((int) Math.round(-59 - 20 * Math.log10(meters))).build();
	}

	/** Hands one ranging cycle to the range notifier that the scanner registered, as the radio would. */
	protected void range(Beacon... beacons) {
		for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers())
			notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region(UUID, Identifier.parse(UUID), null, null));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the unlock time of the kept coupons back past their expiry, as if a day had passed. */
	protected void expireUnlockedCoupons() {
		long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L;
		String coupons = prefs.getString("unlocked_coupons", "").replaceAll("\"timeUnlocked\":\\d+", "\"timeUnlocked\":" + dayAgo);
		prefs.edit().putString("unlocked_coupons", coupons).commit();
		ContentManager.getInstance().getUnlockedCoupons();
	}

	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText().toString());
		return rows;
	}
}
