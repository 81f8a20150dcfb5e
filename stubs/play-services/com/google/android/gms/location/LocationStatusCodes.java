/*
 * Stand-in for Google Play services, which runs in an app that a device has and this machine
 * does not. Only the members the project calls: Play services is reported available, and every
 * geofence request completes at once.
 */
package com.google.android.gms.location;

public final class LocationStatusCodes {

    public static final int SUCCESS = 0;

    private LocationStatusCodes() {
    }
}
