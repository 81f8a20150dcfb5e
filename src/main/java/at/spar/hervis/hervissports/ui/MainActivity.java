/*
 * Store home screen, opened with a store id extra. On create it stops the shared beacon scanner,
 * resets its download state and loads that store's content on a background thread, reporting a
 * failed load with a toast. The scanner is started on resume and stopped on pause and on back.
 * Three buttons open the paperchase info, coupon and info screens, and each beacon sighting is
 * checked against the paperchase before the base class handles it.
 */
package at.spar.hervis.hervissports.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import at.spar.hervis.hervissports.EvobeaconApplication;
import at.spar.hervis.hervissports.R;
import at.spar.hervis.hervissports.beacon.BeaconScanner;
import at.spar.hervis.hervissports.model.ContentManager;

import org.altbeacon.beacon.Beacon;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.activity_main)
public class MainActivity extends BeaconActivity {

	@Extra
	int mStoreId;

	private Dialog mCurrentPopup;
	
	private static final String TAG = "MainActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The scanner is halted and flagged as not finished before the store fetch starts, and
		// onResume starts it again.
		BeaconScanner.getInstance().stop();
		BeaconScanner.getInstance().setDownloadNotFinished();
		// The id comes from the intent extra, so a screen opened without it fetches whatever store
		// has the default int value.
		fetchStoreWithId(mStoreId);
		
	}
	
	/**
	 * Runs off the UI thread because the call blocks on the REST client. The activity and the
	 * scanner are handed to the content manager, and a false result only triggers the failure
	 * toast.
	 */
	@Background
	void fetchStoreWithId(int id) {
		boolean success = ContentManager.getInstance().fetchStore(mRestClient, id, EvobeaconApplication.USER_HERVIS, this, BeaconScanner.getInstance());
		if(!success)
			displayToast(getString(R.string.get_store_info_failed));
	}

	@Override
	protected void onResume() {
		super.onResume();
		resendStatistics();
		BeaconScanner.getInstance().start();
	}

	@Override
	public void onPause() {
		super.onPause();
		BeaconScanner.getInstance().stop();
	}
	
	@Override
	public void onBackPressed() {
		// The scanner is stopped before super finishes the activity.
		BeaconScanner.getInstance().stop();
		super.onBackPressed();
	}
	

	@UiThread
	void foundBeacon(Beacon beacon) {
		if(ContentManager.getInstance().isBeaconInPaperchase(beacon)) {
			Log.i(TAG, "You are near a paperchase beacon.");
		}
	}

	@Click(R.id.btnPaperchase)
	void openPaperchase() {
		PaperchaseInfoActivity_.intent(this).start();
	}

	@Click(R.id.btnCoupons)
	void openCoupons() {
		CouponListActivity_.intent(this).start();
	}
	
	@Click(R.id.btnInfo)
	void openInfo() {
		InfoActivity_.intent(this).start();
	}
	
	@UiThread
	void logInfo(String message) {
		Log.i(TAG, message);
	}
	
	/**
	 * Called from fetchStoreWithId on the background thread, so the toast is posted to the main
	 * thread.
	 */
	@UiThread
	void displayToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Logs paperchase beacons first, then passes every sighting on to the base class.
	 */
	@Override
	public void onBeaconFound(Beacon beacon) {
		if(ContentManager.getInstance().isBeaconInPaperchase(beacon)) {
			Log.i(TAG, "You are near a paperchase beacon.");
		}
		super.onBeaconFound(beacon);
	}
	
}
