/*
 * Stand-in for Google Play services' geofencing client (see LocationServices): keeps the
 * registered geofences by request id, with the PendingIntent that their events go to.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    /**
     * One registry for the process, like the device's single location service.
     */
    private static final Map<String, PendingIntent> REGISTERED = new LinkedHashMap<>();

    GeofencingClient() {}

    public Task<Void> addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            for (Geofence geofence : geofencingRequest.getGeofenceList()) {
                REGISTERED.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.values().removeIf(pendingIntent::equals);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        synchronized (REGISTERED) {
            REGISTERED.keySet().removeAll(geofenceRequestIds);
        }
        return Tasks.forResult(null);
    }
}
