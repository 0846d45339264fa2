/*
 * Turns a platform geofencing broadcast into a list of GeofenceEvent objects. It hands that list,
 * together with the original intent action, to GeofenceTransitionService as JobIntentService work.
 * The service decides by that action whether to store the events, so the action copied here
 * controls whether they are processed at all.
 */
package de.calmenix.smartliving.frontend.geofence.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin;
import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;
import de.calmenix.smartliving.frontend.geofence.service.GeofenceTransitionService;
import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.util.ArrayList;

/**
 * BroadcastReceiver that listens for geofence events from the Android Geofence API. Whenever a transition
 * occurs, an Intent is sent to this receiver which extracts the involved Geofences and generates
 * Geofence event objects that are then enqueued to the GeofenceTransitionService job in order to handle them in background.
 */
public class GeofenceEventReceiver extends BroadcastReceiver {
    public static final String INTENT_EXTRA_GEOFENCE_EVENTS = "GEOFENCE_EVENTS";

    private static final String TAG = "GeofenceEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceAdmin geofenceAdmin = GeofenceAdmin.getInstance(context);
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "Received GeofencingEvent, notifying the GeofenceTransitionService ...");

        // A new intent carries only the serializable event list to the job. An empty list is still
        // enqueued, which still runs the service's location filtering and its check of whether
        // updates are needed.
        Intent geofenceTransitionIntent = new Intent();
        geofenceTransitionIntent.setAction(intent.getAction());
        geofenceTransitionIntent.putExtra(INTENT_EXTRA_GEOFENCE_EVENTS, extractGeofenceEvents(intent));
        JobIntentService.enqueueWork(context, GeofenceTransitionService.class, GeofenceTransitionService.INTENT_JOB_ID, geofenceTransitionIntent);
    }

    private ArrayList<GeofenceEvent> extractGeofenceEvents(Intent intent){
        ArrayList<GeofenceEvent> events = new ArrayList<>();

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // When fromIntent yields no geofencing event, an empty list is forwarded.
        if (geofencingEvent == null) {
            return events;
        }

        int transition = geofencingEvent.getGeofenceTransition();

        if(geofencingEvent.getTriggeringGeofences() == null || geofencingEvent.getTriggeringGeofences().size() <= 0) {
            return events;
        }

        for(Geofence geofence: geofencingEvent.getTriggeringGeofences()){
            // Every transition code other than ENTER maps to LEFT. The same transition is applied
            // to all triggering geofences of this one platform event.
            GeofenceEvent.Transition geofenceTransition = (Geofence.GEOFENCE_TRANSITION_ENTER == transition) ? GeofenceEvent.Transition.ENTERED : GeofenceEvent.Transition.LEFT;
            events.add( new GeofenceEvent(geofence.getRequestId(), geofenceTransition) );
        }

        return events;
    }
}
