/*
 * Stand-in for Google Play services, which runs in an app that a device has and this machine
 * does not. Only the members the project calls: Play services is reported available, and every
 * geofence request completes at once.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
