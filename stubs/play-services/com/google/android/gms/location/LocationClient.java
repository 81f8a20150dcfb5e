/*
 * Stand-in for Google Play services, which runs in an app that a device has and this machine
 * does not. Only the members the project calls: Play services is reported available, and every
 * geofence request completes at once.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationClient implements GooglePlayServicesClient {

    /** The geofences Play services holds for this app: request id to the intent it sends. */
    public static final Map<String, PendingIntent> GEOFENCES = new ConcurrentHashMap<>();

    private final ConnectionCallbacks mCallbacks;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
    }

    public void connect() {
        mCallbacks.onConnected(null);
    }

    public void disconnect() {
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent intent, OnAddGeofencesResultListener listener) {
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
            GEOFENCES.put(ids[i], intent);
        }
        listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
    }

    public void removeGeofences(PendingIntent intent, OnRemoveGeofencesResultListener listener) {
        GEOFENCES.values().removeIf(intent::equals);
        listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, intent);
    }

    public void removeGeofences(List<String> ids, OnRemoveGeofencesResultListener listener) {
        GEOFENCES.keySet().removeAll(ids);
        listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, ids.toArray(new String[0]));
    }

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent intent);
    }
}
