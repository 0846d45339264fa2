/*
 * On a boot broadcast, fetches the GeofenceAdmin singleton, logs the reboot and asks the admin to
 * re-register the fences, passing itself as the callback. onSuccess and onError only write the
 * outcome to the same admin's logger.
 */
package de.calmenix.smartliving.frontend.geofence.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin;
import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdminCallback;
import de.calmenix.smartliving.frontend.logging.LogLevel;

/**
 * BroadcastReceiver that reacts to a device reboot by re-registering all Geofences
 * and logging whether the re-registration succeeded.
 */
public class BootReceiver extends BroadcastReceiver implements GeofenceAdminCallback {
    private static final String TAG = "BootReceiver";

    /**
     * Assigned in onReceive and read by both callbacks, so the callbacks rely on onReceive having
     * run first.
     */
    private GeofenceAdmin admin;

    @Override
    public void onReceive(Context context, Intent intent) {
        admin = GeofenceAdmin.getInstance(context);
        admin.getLogger().writeLog(LogLevel.INFO, TAG, "Device was re-booted, need to re-register the Geofences ...");
        admin.reregisterGeofences(this);
    }

    @Override
    public void onSuccess() {
        admin.getLogger().writeLog(LogLevel.INFO, TAG, "Geofences were reregistered after device booted!");
    }

    @Override
    public void onError(Exception ex) {
        admin.getLogger().writeLog(LogLevel.ERROR, TAG, "Geofences could not be re-registered after device re-booted: " + ex);
    }
}
