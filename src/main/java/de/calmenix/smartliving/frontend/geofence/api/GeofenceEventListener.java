package de.calmenix.smartliving.frontend.geofence.api;

import android.content.Context;

import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;

import java.util.List;

/**
 * Implemented by a component that wishes to be notified about the processing of Geofence events.
 */
public interface GeofenceEventListener {
    /**
     * Called with the received Geofence events.
     *
     * @param context the application context
     * @param geofenceEvents the list containing the Geofence states which have changed
     */
    void onGeofenceEvents(Context context, List<GeofenceEvent> geofenceEvents);
}
