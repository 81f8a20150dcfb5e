/*
 * Base activity for screens that react to beacons. onResume hands the screen to the BeaconScanner
 * singleton as its context and listener, and onPause unregisters it, so only the screen in front
 * receives callbacks. A found beacon either shows the paperchase popup or starts the scanner's
 * message timer for the matching EvoBeacon. When the timer finishes, onMessageTimerFinished shows
 * that beacon's message, records the time and unlocks its coupon. A lost beacon cancels the timer
 * and sends its dwell time through the REST client on a background thread.
 */
package at.spar.hervis.hervissports.ui;

import android.app.Activity;
import android.view.View;

import at.spar.hervis.hervissports.beacon.BeaconListener;
import at.spar.hervis.hervissports.beacon.BeaconScanner;
import at.spar.hervis.hervissports.model.ContentManager;
import at.spar.hervis.hervissports.model.EvoBeacon;
import at.spar.hervis.hervissports.rest.RestClient;
import at.spar.hervis.hervissports.ui.content.PaperchaseMessageBuilder;

import org.altbeacon.beacon.Beacon;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;

/**
 * Base of the screens that scan: while one is in front it is the scanner's listener and shows the
 * popups of the beacons found.
 */
@EActivity
public abstract class BeaconActivity extends Activity implements BeaconListener {

	@RestService
	RestClient mRestClient;

	/**
	 * When true, onBeaconFound checks paperchase beacons first and shows the paperchase popup in
	 * place of a store message.
	 */
	protected boolean mPaperChaseActive;

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public RestClient getRestClient() {
		return mRestClient;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BeaconScanner.getInstance().setContext(this);
		BeaconScanner.getInstance().registerListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BeaconScanner.getInstance().unregisterListener(this);
	}

	@Background
	void resendStatistics() {
		ContentManager.getInstance().resendStatistics(mRestClient, this);
	}

	/**
	 * A store beacon starts the message timer unless its popup was shown within its renew delay
	 * (minutes, like the delay).
	 */
	@UiThread
	@Override
	public void onBeaconFound(Beacon beacon) {
		if (mPaperChaseActive && ContentManager.getInstance().isBeaconInPaperchase(beacon)) {
			new PaperchaseMessageBuilder(this).getView().show();
			return;
		}
		EvoBeacon evoBeacon = ContentManager.getInstance().getEvoBeaconWithIds(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
		if (evoBeacon == null)
			return;
		// Example: with a renew delay of 5 and the popup shown 3 minutes ago, 180000 < 300000 ms,
		// so nothing happens; after 5 minutes the timer starts again. The L suffix keeps the
		// product in long.
		if (evoBeacon.getDisplayedPopup() && System.currentTimeMillis() - evoBeacon.getLastTimeActive() < evoBeacon.getRenewDelay() * 60000L)
			return;
		BeaconScanner.getInstance().startTimer(evoBeacon);
	}

	@Override
	public void onMessageTimerFinished(EvoBeacon evoBeacon) {
		evoBeacon.getMessage().getViewBuilder(this).getView().show();
		evoBeacon.setDisplayedPopup(true);
		// The renew check in onBeaconFound compares against this time and the displayed flag.
		evoBeacon.setLastTimeActive(System.currentTimeMillis());
		if (evoBeacon.hasCoupon())
			ContentManager.getInstance().unlockCouponWithId(evoBeacon.getCouponId());
	}

	@Override
	public void onBeaconLost(Beacon beacon, int beaconId, long timeEntered) {
		// Cancelling keeps a message from appearing after its beacon has left reach.
		BeaconScanner.getInstance().cancelTimer();
		sendBeaconStatistic(beaconId, timeEntered);
	}

	@Background
	void sendBeaconStatistic(int beaconId, long timeEntered) {
		// The duration is now minus the entry time, in milliseconds. The method runs off the UI
		// thread because it uses the REST client.
		long now = System.currentTimeMillis();
		ContentManager.getInstance().sendBeaconStatistics(mRestClient, beaconId, now, now - timeEntered);
	}
}
