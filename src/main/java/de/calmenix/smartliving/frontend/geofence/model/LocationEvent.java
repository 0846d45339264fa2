package de.calmenix.smartliving.frontend.geofence.model;

import android.location.Location;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location reported by the location service. Serializable because ArrayLists of these events
 * travel as Intent extras from the receiver to the service.
 */
public class LocationEvent implements Serializable {
    private double lat;
    private double lng;
    /**
     * Epoch milliseconds.
     */
    private long time;

    public LocationEvent(){}

    public LocationEvent(double lat, double lng, long time) {
        this.lat = lat;
        this.lng = lng;
        this.time = time;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getTime() {
        return time;
    }

    /**
     * Distance in metres between this location and the other.
     */
    public float distanceTo(LocationEvent other) {
        float[] results = new float[1];
        Location.distanceBetween(lat, lng, other.lat, other.lng, results);
        return results[0];
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();

        try {
            json.put("lat", this.lat);
            json.put("lng", this.lng);
            json.put("time", this.time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
