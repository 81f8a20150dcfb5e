/*
 * Removes geofences from Location Services, one request at a time. removeGeofencesByIntent or
 * removeGeofencesById stores what to remove and calls connect, which throws while mInProgress is
 * set, records the remove type and connects a new LocationClient. Once the client connects,
 * onConnected sends the removal that matches mRemoveType. Either result callback goes to
 * onRemoveResult, which logs a status other than success, disconnects, and clears the flag and the
 * client. A failed connection clears only the flag and hands the result to
 * GeofenceUtils.resolveConnectionFailure.
 */
package at.spar.hervis.hervissports.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.List;

/**
 * Removes geofences through Location Services, either all of a PendingIntent's or a list of ids.
 * One request at a time.
 */
public class GeofenceRemover implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnRemoveGeofencesResultListener {

	private static final String TAG = "Evobeacon Geofence";

	private final Activity mActivity;
	/**
	 * Set in connect and read in onConnected to choose whether mCurrentIntent or
	 * mCurrentGeofenceIds is sent.
	 */
	private GeofenceUtils.REMOVE_TYPE mRemoveType;
	private PendingIntent mCurrentIntent;
	private List<String> mCurrentGeofenceIds;
	private LocationClient mLocationClient;
	/**
	 * Set by connect and cleared by a result or a failed connection; while it is true, every new
	 * request throws. setInProgressFlag lets the owner set it directly.
	 */
	private boolean mInProgress;

	public GeofenceRemover(Activity activity) {
		mActivity = activity;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	/**
	 * @throws UnsupportedOperationException while an earlier request is in progress
	 */
	public void removeGeofencesByIntent(PendingIntent requestIntent) throws UnsupportedOperationException {
		// Read only later, in onConnected, once the client has connected.
		mCurrentIntent = requestIntent;
		connect(GeofenceUtils.REMOVE_TYPE.INTENT);
	}

	/**
	 * @throws UnsupportedOperationException while an earlier request is in progress
	 */
	public void removeGeofencesById(List<String> geofenceIds) throws UnsupportedOperationException {
		mCurrentGeofenceIds = geofenceIds;
		connect(GeofenceUtils.REMOVE_TYPE.LIST);
	}

	private void connect(GeofenceUtils.REMOVE_TYPE removeType) {
		if (mInProgress)
			throw new UnsupportedOperationException();
		mRemoveType = removeType;
		mInProgress = true;
		// Each request gets a new client, and onDisconnected drops it again.
		mLocationClient = new LocationClient(mActivity, this, this);
		mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (mRemoveType == GeofenceUtils.REMOVE_TYPE.INTENT)
			mLocationClient.removeGeofences(mCurrentIntent, this);
		else
			mLocationClient.removeGeofences(mCurrentGeofenceIds, this);
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) {
		onRemoveResult(statusCode);
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		onRemoveResult(statusCode);
	}

	/**
	 * Both result callbacks end here. Calling onDisconnected directly clears mInProgress and drops
	 * the client, so the next request is accepted.
	 */
	private void onRemoveResult(int statusCode) {
		if (statusCode != LocationStatusCodes.SUCCESS)
			Log.e(TAG, "Removing geofences failed: " + statusCode);
		mLocationClient.disconnect();
		onDisconnected();
	}

	@Override
	public void onDisconnected() {
		mInProgress = false;
		mLocationClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mInProgress = false;
		GeofenceUtils.resolveConnectionFailure(mActivity, connectionResult);
	}
}
