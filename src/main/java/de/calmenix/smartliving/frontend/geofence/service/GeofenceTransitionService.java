/*
 * Collects geofence events and location updates into two persisted lists inside a
 * JobIntentService. On each piece of work it drops stale or too-close locations and checks all
 * pending geofence events against a remaining location. It then notifies registered listeners of
 * the confirmed events and clears the pending ones. Location updates are requested from the fused
 * provider through a PendingIntent to LocationEventReceiver, which enqueues them back into this
 * service. They are stopped when no geofence event is pending, checked after each work item and on
 * destroy. onCreate builds the storages and the provider client that the other methods share.
 */
package de.calmenix.smartliving.frontend.geofence.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin;
import de.calmenix.smartliving.frontend.geofence.api.GeofenceEventListener;
import de.calmenix.smartliving.frontend.geofence.api.GeofenceEventListenerRegistry;
import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;
import de.calmenix.smartliving.frontend.geofence.model.LocationEvent;
import de.calmenix.smartliving.frontend.geofence.receiver.GeofenceEventReceiver;
import de.calmenix.smartliving.frontend.geofence.receiver.LocationEventReceiver;
import de.calmenix.smartliving.frontend.geofence.util.PersistedList;
import de.calmenix.smartliving.frontend.geofence.util.ReportingKey;
import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Android JobIntentService for the Geofence Library ...
 * The service manages the following processes:
 *
 * I)   It verifies geofence events - received by the GeofenceEventReceiver broadcastreceiver - by looking at
 *      current location information to determine if the actual transition is valid.
 *
 * II)  It keeps track of incoming location events - received by the LocationEventReceiver broadcastreceiver - and
 *      removes invalid locations. Location updates are stopped once no geofence events are pending anymore.
 *
 * III) It removes handled geofence events from its underlying persistence once enough valid locations are available.
 *
 * IV)  It instantiates all listeners that implement the GeofenceEventListener interface and notifies them about new verified geofence events.
  */
public class GeofenceTransitionService extends JobIntentService {
    private static final String TAG = "GeofenceTransitionService";

    private static final String SHAREDPREF_LOCATION_STORAGE = "de.calmenix.smartliving.frontend.geofence.LOCATION_STORAGE";
    private static final String SHAREDPREF_GEOFENCE_EVENT_STORAGE = "de.calmenix.smartliving.frontend.geofence.GEOFENCE_EVENT_STORAGE";
    /**
     * Fastest delivery every 15 s, regular interval every 30 s (twice this value).
     */
    private static final int LOCATION_UPDATE_INTERVAL_MS = 15000;
    /**
     * Number of valid stored locations needed before pending geofence events are evaluated; with
     * 1, a single surviving location suffices.
     */
    private static final int MIN_VALID_LOCATIONS = 1;

    /**
     * Used as the job id by both receivers and as the request code of the location PendingIntent.
     */
    public static final int INTENT_JOB_ID = 43;
    public static final String INTENT_ACTION_LOCATION_EVENT = "de.calmenix.smartliving.frontend.geofence.INTENT_ACTION_LOCATION";

    private GeofenceAdmin geofenceAdmin;
    private PersistedList<LocationEvent> locationStorage;
    private PersistedList<GeofenceEvent> geofenceEventStorage;
    private FusedLocationProviderClient fusedLocationProviderClient;

    @Override
    public void onCreate() {
        super.onCreate();
        geofenceAdmin = GeofenceAdmin.getInstance(this);
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "onCreate");
        this.locationStorage = new PersistedList<>(this, SHAREDPREF_LOCATION_STORAGE, LocationEvent.class);
        this.geofenceEventStorage = new PersistedList<>(this, SHAREDPREF_GEOFENCE_EVENT_STORAGE, GeofenceEvent.class);
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Looks for an existing location PendingIntent first, so a new service instance does not
        // request updates again while one is registered.
        if(!locationRequestsHaveBeenStarted()) startLocationRequests();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "onDestroy");
        // Runs the pending-event check once more at teardown, so updates stop if no event is
        // pending.
        checkIfLocationsUpdatesRequired();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "onHandleWork");
        // Intents with this action carry a list of GeofenceEvent.
        if(GeofenceAdmin.INTENT_ACTION_GEOFENCE_EVENT.equals(intent.getAction())) {
            saveGeofenceEvents(intent);
        } else if (INTENT_ACTION_LOCATION_EVENT.equals(intent.getAction())) {
            saveLocationEvents(intent);
        }
        // Invalid locations are pruned on every work item, whatever its action, so stale locations
        // from earlier runs are deleted before they can be used.
        GeofenceTransitionVerifier verifier = new GeofenceTransitionVerifier(this);
        List<LocationEvent> invalidLocations = verifier.findInvalidLocationEvents(locationStorage.getAll());
        locationStorage.removeAll(invalidLocations);

        if(locationStorage.getAll().size() >= MIN_VALID_LOCATIONS) {
            // Only the entry returned by getLastElements(1) is used; for example, with three valid
            // stored locations, events are checked against that one alone.
            List<LocationEvent> locations = locationStorage.getLastElements(1);
            List<GeofenceEvent> transitions = geofenceEventStorage.getAll();
            List<GeofenceEvent> verifiedTransitions = verifier.verifyGeofenceEvents(transitions, locations);

            if (verifiedTransitions.size() > 0) {
                notifyListenersAboutGeofenceEvents(this, verifiedTransitions);
            }

            // All evaluated events are removed, not only the verified ones, so an event that fails
            // against this location is dropped rather than retried on the next update.
            geofenceEventStorage.removeAll(transitions);
        }

        // After an evaluation the event list has been cleared, so updates stop; without enough
        // valid locations the events stay pending and updates continue.
        checkIfLocationsUpdatesRequired();
    }

    private void saveLocationEvents(Intent intent) {
        // Unchecked cast of the list written by LocationEventReceiver; a missing extra yields null
        // and nothing is stored.
        ArrayList<LocationEvent> events = (ArrayList<LocationEvent>) intent.getSerializableExtra(LocationEventReceiver.INTENT_EXTRA_LOCATION_EVENTS);

        if(events != null){
            for(LocationEvent event : events) {
                geofenceAdmin.getLogger().writeReportingLog(LogLevel.INFO, TAG, ReportingKey.RECEIVED_LOCATION_UPDATE, event.toJSONString());
                // Keyed by the timestamp in milliseconds as text, for example 123456 becomes
                // "123456", so two locations with the same millisecond share a key.
                locationStorage.addEntry("" + event.getTime(), event);
            }
        }
    }

    private void saveGeofenceEvents(Intent intent) {
        ArrayList<GeofenceEvent> events = (ArrayList<GeofenceEvent>) intent.getSerializableExtra(GeofenceEventReceiver.INTENT_EXTRA_GEOFENCE_EVENTS);

        if(events != null){
            for(GeofenceEvent event : events) {
                geofenceAdmin.getLogger().writeReportingLog(LogLevel.INFO, TAG, ReportingKey.RECEIVED_GEOFENCE_EVENT, event.toJSONString());
                // Stored under the geofence id, the same id the verifier uses to look up the
                // fence.
                geofenceEventStorage.addEntry(event.getGeofenceId(), event);
            }
        }
    }

    /**
     * Requests high-accuracy updates delivered by broadcast to LocationEventReceiver. Without
     * location permission, requestLocationUpdates throws SecurityException, which this method
     * passes on.
     */
    private void startLocationRequests() throws SecurityException {
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "Starting location requests..");
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(LOCATION_UPDATE_INTERVAL_MS)
                .setInterval(2*LOCATION_UPDATE_INTERVAL_MS);
        this.fusedLocationProviderClient.requestLocationUpdates(locationRequest, getLocationRequestPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private PendingIntent getLocationRequestPendingIntent(int pendingIntentFlag)  {
        Intent i = new Intent(this, LocationEventReceiver.class);
        i.setAction(INTENT_ACTION_LOCATION_EVENT);
        // Component, action and request code are identical on every call, so the flag alone
        // decides whether the single request PendingIntent is created, updated, cancelled or only
        // looked up.
        return PendingIntent.getBroadcast(this, GeofenceTransitionService.INTENT_JOB_ID, i, pendingIntentFlag);
    }

    private boolean locationRequestsHaveBeenStarted() {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result
        // means a matching one is still registered with the system.
        return this.getLocationRequestPendingIntent( PendingIntent.FLAG_NO_CREATE ) != null;
    }

    private void checkIfLocationsUpdatesRequired() {
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "check if location updates required");
        if(this.geofenceEventStorage.getAll().size() == 0){
            this.stopLocationRequests();
        }
    }

    private void stopLocationRequests() {
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "Stopping location requests..");
        // FLAG_CANCEL_CURRENT cancels the existing PendingIntent, so the following FLAG_NO_CREATE
        // check should return null. The lookup itself is null when updates were already stopped,
        // e.g. by onHandleWork before onDestroy, and then there is nothing to remove.
        PendingIntent pendingIntent = getLocationRequestPendingIntent(PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            this.fusedLocationProviderClient.removeLocationUpdates(pendingIntent);
        }

        // Looks the PendingIntent up again so the log records whether the cancel took effect.
        if(locationRequestsHaveBeenStarted()) {
            geofenceAdmin.getLogger().writeLog(LogLevel.ERROR, TAG, "location requests are still alive");
        }else{
            geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "location requests have stopped");
        }
    }

    private void notifyListenersAboutGeofenceEvents(Context context, List<GeofenceEvent> events) {
        // notify listeners from inside of this service ...
        List<GeofenceEventListener> listeners = GeofenceEventListenerRegistry
                .getInstance(context)
                .instantiateListeners(context);
        // Listeners are called one after another on the work thread, each with the same list of
        // verified events.
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "notifying " + listeners.size() + " geofence event listeners about " + events.size() + " new geofence events.");
        for(GeofenceEventListener listener : listeners) {
            listener.onGeofenceEvents(context, events);
        }
    }
}
