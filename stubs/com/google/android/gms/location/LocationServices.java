/*
 * Stand-in for Google Play services' location service (the device's Google Play services app),
 * which these machines lack. Only the members that the geofence code calls, written from those
 * callers.
 *
 * The clients keep what is registered with them for the life of the process, as the device's
 * service does: GeofencingClient the geofences by request id with their PendingIntent,
 * FusedLocationProviderClient the PendingIntents of location updates. Both answer with completed
 * Tasks. Events come from the device: GeofencingEvent and LocationResult read them from the
 * Intent extras they name.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {}

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
