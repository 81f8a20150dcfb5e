package at.spar.hervis.hervissports.store;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Constants shared by the geofence requester, the remover and StartActivity.
 */
public final class GeofenceUtils {

	// The kind of request that was sent to Location Services last
	public enum REQUEST_TYPE { ADD, REMOVE }

	// How geofences are removed: all of a PendingIntent's, or a list of ids
	public enum REMOVE_TYPE { INTENT, LIST }

	// Request code that StartActivity.onActivityResult retries on
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	// Action of the intent that Location Services sends on a geofence transition
	public static final String ACTION_GEOFENCE_TRANSITION = "at.spar.hervis.hervissports.ACTION_GEOFENCE_TRANSITION";

	private GeofenceUtils() {
	}

	/**
	 * Lets Google Play services resolve a failed connection; its result comes back to the
	 * activity's onActivityResult with CONNECTION_FAILURE_RESOLUTION_REQUEST.
	 */
	static void resolveConnectionFailure(Activity activity, ConnectionResult connectionResult) {
		if (!connectionResult.hasResolution()) {
			Log.e("Evobeacon Geofence", "Connection failed: " + connectionResult.getErrorCode());
			return;
		}
		try {
			connectionResult.startResolutionForResult(activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}
}
