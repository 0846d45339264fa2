/*
 * Stand-in for Google Play services' geofencing request (see LocationServices): the geofences to
 * register and when they first trigger.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;

    private final List<Geofence> geofences = new ArrayList<>();
    private int initialTrigger;

    private GeofencingRequest() {}

    public List<Geofence> getGeofenceList() {
        return geofences;
    }

    public static class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder setInitialTrigger(int initialTrigger) {
            request.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            request.geofences.addAll(geofences);
            return this;
        }

        /**
         * Returns the request even with no geofences, whereas Play services throws
         * IllegalArgumentException for an empty list.
         */
        public GeofencingRequest build() {
            return request;
        }
    }
}
