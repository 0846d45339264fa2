/*
 * Decides which stored locations are usable and whether pending geofence transitions agree with
 * given locations. findInvalidLocationEvents walks the locations in list order and collects those
 * that are too old, or too close in time to the previous accepted one, for the caller to delete.
 * verifyGeofenceEvents looks each event's fence up through GeofenceAdmin. It keeps the event only
 * if the supplied locations lie on the side of the circle that its transition claims.
 */
package de.calmenix.smartliving.frontend.geofence.service;

import android.content.Context;

import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin;
import de.calmenix.smartliving.frontend.geofence.model.Geofence;
import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;
import de.calmenix.smartliving.frontend.geofence.model.LocationEvent;
import de.calmenix.smartliving.frontend.geofence.util.ReportingKey;
import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeofenceTransitionVerifier {
    private static final String TAG = "GeofenceTransitionVerifier";

    // constants
    private static final int MAX_LOCATION_AGE_MS = 10000;
    /**
     * An accepted location must be at least 10 s recent and more than 30 s later than the previous
     * accepted one. Together, two new-enough locations less than 30 s apart cannot both be kept;
     * the earlier one in list order wins.
     */
    private static final int MIN_LOCATION_TIME_DIFFERENCE_MS = 30000;

    Context context;
    GeofenceAdmin geofenceAdmin;

    public GeofenceTransitionVerifier(Context context){
        this.context = context;
        this.geofenceAdmin = GeofenceAdmin.getInstance(context);
    }

    public List<LocationEvent> findInvalidLocationEvents(List<LocationEvent> events){
        // Starts at 0, so the first new-enough location passes the spacing test whenever its time
        // exceeds 30000 ms.
        long lastValidLocationTime = 0;
        long currentTime = System.currentTimeMillis();
        // Cutoff time: for example, now = 100000 gives 90000, so a location at 89000 is removed
        // and one at 95000 is kept if spacing allows.
        long minLocationAge = currentTime - MAX_LOCATION_AGE_MS;
        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "filtering locations");
        List<LocationEvent> invalidLocationEvents = new ArrayList<>();

        if(events == null){
            return new ArrayList<>();
        }

        for(LocationEvent event : events) {
            boolean locationIsNewEnough = (event.getTime() > minLocationAge);
            // Example: after accepting 95000, a location at 120000 fails because 95000 + 30000 =
            // 125000 is not below it; one at 125001 passes.
            boolean locationComesLateEnoughAfterLastReceivedLocation = (lastValidLocationTime + MIN_LOCATION_TIME_DIFFERENCE_MS < event.getTime());
            if(!locationIsNewEnough){
                invalidLocationEvents.add(event);
                geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "location at lat '" + event.getLat() + "' lng '" + event.getLng() + "' from " + new Date(event.getTime()) + " is older than the minimum valid age of " + new Date(minLocationAge) + " and will be removed");
            } else if(locationComesLateEnoughAfterLastReceivedLocation){
                // Only accepted locations move the reference time; rejected ones leave it
                // unchanged.
                lastValidLocationTime = event.getTime();
            } else {
                invalidLocationEvents.add(event);
                geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "location at lat '" + event.getLat() + "' lng '" + event.getLng() + "' from " + new Date(event.getTime())+ " received too fast after to the previous valid location from  "+ new Date(lastValidLocationTime) + " and will be removed");
            }
        }

        return invalidLocationEvents;
    }

    public List<GeofenceEvent> verifyGeofenceEvents(List<GeofenceEvent> events, List<LocationEvent> locationEvents) {
        List<GeofenceEvent> verifiedEvents = new ArrayList<>();

        if (events == null) {
            geofenceAdmin.getLogger().writeLog(LogLevel.ERROR, TAG, "verify geofence event: no events provided!");
            return verifiedEvents;
        }

        for(GeofenceEvent event : events) {
            geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "verify geofence event: " + event.toString());
            // If this lookup yields null, verifyTransition rejects the event.
            Geofence geofence = geofenceAdmin.getGeofenceById( event.getGeofenceId() );
            boolean transitionIsVerified = this.verifyTransition(geofence, event.getTransition(), locationEvents);

            if(transitionIsVerified){
                verifiedEvents.add(event);
            }
        }

        return verifiedEvents;
    }

    // a transition is only verified if every given location matches it
    private boolean verifyTransition(Geofence geofence, GeofenceEvent.Transition transition, List<LocationEvent> locations){
        if(geofence == null){
            geofenceAdmin.getLogger().writeLog(LogLevel.ERROR, TAG, "verify transition: geofence is null!");
            return false;
        }

        // With no locations nothing can confirm the transition, so it is rejected rather than
        // accepted by default.
        if(locations == null || locations.size() == 0){
            geofenceAdmin.getLogger().writeLog(LogLevel.ERROR, TAG, "verify transition: no locations provided!");
            return false;
        }

        geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "verify transition " + transition.name() + " of geofence " + geofence.toJSONString());

        for (LocationEvent event : locations){
            geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, " ..with location event: " + event.toJSONString());

            // Distance from the location to the fence center, which is wrapped in a LocationEvent
            // with time 0.
            float distanceToGeofenceCenter = event.distanceTo(new LocationEvent(geofence.getLat(), geofence.getLng(), 0L));
            // A point exactly on the border counts as inside. For example, with radius 100,
            // distance 80 confirms ENTERED and rejects LEFT, and distance 120 does the reverse.
            boolean isInsideGeofence = (distanceToGeofenceCenter <= geofence.getRadius());
            boolean entered = (isInsideGeofence && GeofenceEvent.Transition.ENTERED == transition);
            boolean left = (!isInsideGeofence && GeofenceEvent.Transition.LEFT == transition);
            boolean locationEventMatchesTransition = entered || left;

            if(!locationEventMatchesTransition){
                long locationAgeInSeconds = TimeUnit.MILLISECONDS.toSeconds( (new Date()).getTime() - event.getTime());
                geofenceAdmin.getLogger().writeLog(LogLevel.INFO, TAG, "location event does not match transition. Distance to geofence =" + distanceToGeofenceCenter + ",location age in seconds =" + locationAgeInSeconds);
                geofenceAdmin.getLogger().writeReportingLog(LogLevel.INFO, TAG, ReportingKey.INVALID_GEOFENCE_TRANSITION, null );
                // The first mismatching location ends the check; later locations are not examined.
                return false;
            }
        }

        return true;
    }

}
