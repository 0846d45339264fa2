/*
 * Stand-in for Google Play services' geofencing event (see LocationServices). The device, or a
 * test playing it, sends the registered PendingIntent's Intent with these extras:
 *   EXTRA_TRANSITION   int, Geofence.GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT
 *   EXTRA_REQUEST_IDS  ArrayList<String>, the request ids of the triggering geofences
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(int geofenceTransition) {
        this.geofenceTransition = geofenceTransition;
    }

    /**
     * Null for an intent that carries no transition.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        GeofencingEvent event = new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1));
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                event.triggeringGeofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return event;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
