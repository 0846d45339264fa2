/*
 * Records one geofence transition: the geofence id, ENTERED or LEFT, and the time the object was
 * built. It is Serializable so that lists of these can travel as intent extras from the receiver
 * to the background job. Equality covers all three fields, so two events for the same fence and
 * transition are unequal unless they were created in the same millisecond.
 */
package de.calmenix.smartliving.frontend.geofence.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceEvent implements Serializable {
    private String geofenceId;
    private Transition transition;
    private Date timestamp;

    public GeofenceEvent(){}

    public GeofenceEvent(String geofenceId, Transition transition){
        this.geofenceId = geofenceId;
        this.transition = transition;
        // Stamped when this object is constructed, that is, when the receiver converts the
        // platform event.
        this.timestamp = new Date();
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public Transition getTransition() {
        return transition;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();

        try {
            json.put("geofenceId", this.geofenceId);
            json.put("transition", this.transition);
            json.put("timestamp", this.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeofenceEvent that = (GeofenceEvent) o;
        return  geofenceId.equals(that.geofenceId) &&
                transition == that.transition &&
                timestamp.equals(that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(geofenceId, transition, timestamp);
    }

    public enum Transition {
        ENTERED, LEFT
    }
}
