/*
 * Adds a list of geofences to Location Services, one request at a time. addGeofences throws while
 * mInProgress is set; otherwise it copies the list, marks the request as in progress and connects
 * a new LocationClient. onConnected then sends the copy together with the broadcast PendingIntent
 * from getRequestPendingIntent. onAddGeofencesResult logs a status other than success, disconnects
 * and calls onDisconnected, which clears the flag and the client. A failed connection clears only
 * the flag before GeofenceUtils.resolveConnectionFailure takes over.
 */
package at.spar.hervis.hervissports.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds geofences through Location Services: connects a LocationClient, sends the request and
 * disconnects once Location Services has answered. One request at a time.
 */
public class GeofenceRequester implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {

	private static final String TAG = "Evobeacon Geofence";

	private final Activity mActivity;
	private PendingIntent mGeofencePendingIntent;
	private ArrayList<Geofence> mCurrentGeofences;
	private LocationClient mLocationClient;
	private boolean mInProgress;

	public GeofenceRequester(Activity activity) {
		mActivity = activity;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	/**
	 * @throws UnsupportedOperationException while an earlier request is in progress
	 */
	public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
		if (mInProgress)
			throw new UnsupportedOperationException();
		// The copy keeps later changes to the caller's list from altering what onConnected sends.
		mCurrentGeofences = new ArrayList<Geofence>(geofences);
		mInProgress = true;
		mLocationClient = new LocationClient(mActivity, this, this);
		mLocationClient.connect();
	}

	/**
	 * The intent Location Services sends on a transition of the geofences added here.
	 */
	public PendingIntent getRequestPendingIntent() {
		// Built on the first call and cached, so every later call returns the same PendingIntent.
		if (mGeofencePendingIntent == null) {
			// setPackage limits the broadcast to receivers in this app's package.
			Intent intent = new Intent(GeofenceUtils.ACTION_GEOFENCE_TRANSITION).setPackage(mActivity.getPackageName());
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces
			// its extras. FLAG_MUTABLE lets Location Services add the transition details to the
			// intent it sends.
			mGeofencePendingIntent = PendingIntent.getBroadcast(mActivity, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		}
		return mGeofencePendingIntent;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.addGeofences(mCurrentGeofences, getRequestPendingIntent(), this);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		if (statusCode != LocationStatusCodes.SUCCESS)
			Log.e(TAG, "Adding geofences failed: " + statusCode);
		mLocationClient.disconnect();
		// Called directly so that mInProgress is cleared and the next addGeofences is accepted.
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
