package de.calmenix.smartliving.frontend.geofence.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.LocationResult;

import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin;
import de.calmenix.smartliving.frontend.geofence.model.LocationEvent;
import de.calmenix.smartliving.frontend.geofence.service.GeofenceTransitionService;
import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.util.ArrayList;

/**
 * BroadcastReceiver that listens for location updates from the Android Location API. An Intent is send to this
 * receiver whenever a new location update is received. The receiver then extracts location information and generates
 * custom location objects to enqueue the GeofenceTransitionService job in order to handle the update in background.
 */
public class LocationEventReceiver extends BroadcastReceiver {

    /**
     * Key read back by GeofenceTransitionService.saveLocationEvents.
     */
    public static final String INTENT_EXTRA_LOCATION_EVENTS = "LOCATION_EVENTS";

    private static final String TAG = "GeofenceLocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceAdmin geofenceAdmin = GeofenceAdmin.getInstance(context);
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "Received Location Update, notifying the GeofenceTransitionService ...");

        Intent locationIntent = new Intent();
        // The incoming action is copied so the service treats this work as location events.
        locationIntent.setAction(intent.getAction());
        locationIntent.putExtra(INTENT_EXTRA_LOCATION_EVENTS, extractLocations(intent));
        JobIntentService.enqueueWork(context, GeofenceTransitionService.class, GeofenceTransitionService.INTENT_JOB_ID, locationIntent);
    }

    private ArrayList<LocationEvent> extractLocations(Intent intent){
        ArrayList<LocationEvent> events = new ArrayList<>();

        // Null when the intent carries no location result; an empty list is then enqueued.
        LocationResult result = LocationResult.extractResult(intent);

        if (result == null) {
            return events;
        }

        for(Location location: result.getLocations()){
            // The time is kept because the service keys storage by it and the verifier filters by
            // age and spacing.
            events.add( new LocationEvent(location.getLatitude(), location.getLongitude(), location.getTime()) );
        }

        return events;
    }
}
