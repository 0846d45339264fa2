/*
 * Receives batches of geofence events, logs how many arrived and passes the whole list to the
 * shared upload service, which stores and sends them; nothing is filtered or sent here.
 */
package com.galbezo.geofence_http;

import android.content.Context;

import com.galbezo.util.LogUtil;

import de.calmenix.smartliving.frontend.geofence.api.GeofenceEventListener;
import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;

import java.util.List;

/**
 * Listener to receive geofence changes and forward them to the provided endpoint.
 */

public class SOGeofenceEventListener implements GeofenceEventListener {
    public static final String TAG = "SOGeofenceEventListener";

    @Override
    public void onGeofenceEvents(Context context, List<GeofenceEvent> events) {
        LogUtil.getLogger(context).writeLog(TAG, events.size() + " incoming geofence events");

        SOGeofenceHTTPService.getInstance(context).enqueueGeofenceEvents(events);
    }
}
