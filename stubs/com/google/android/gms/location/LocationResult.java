/*
 * Stand-in for Google Play services' location result (see LocationServices). The device, or a
 * test playing it, sends the location updates' PendingIntent's Intent with this extra:
 *   EXTRA_LOCATIONS  ArrayList<android.location.Location>, oldest first
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public class LocationResult {

    public static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATIONS";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * Null for an intent that carries no locations.
     */
    public static LocationResult extractResult(Intent intent) {
        List<Location> locations = intent == null ? null : intent.<Location>getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations == null ? null : new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
