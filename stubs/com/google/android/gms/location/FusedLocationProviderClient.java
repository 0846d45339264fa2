/*
 * Stand-in for Google Play services' fused location client (see LocationServices): keeps the
 * PendingIntents that location updates are requested for.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    /**
     * One registry for the process, like the device's single location service.
     */
    private static final Map<PendingIntent, LocationRequest> UPDATES = new LinkedHashMap<>();

    FusedLocationProviderClient() {}

    public Task<Void> requestLocationUpdates(LocationRequest locationRequest, PendingIntent pendingIntent) {
        synchronized (UPDATES) {
            UPDATES.put(pendingIntent, locationRequest);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        synchronized (UPDATES) {
            UPDATES.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }
}
