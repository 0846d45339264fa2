/*
 * Holds one circular geofence: id, label, center latitude and longitude, and radius. It converts
 * the fence either to a Google Play services Geofence for registration or to a JSON string for
 * logging. The id becomes the request id of the registered fence, so transitions the platform
 * reports carry it back as the key used to look this object up again.
 */
package de.calmenix.smartliving.frontend.geofence.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Geofence {
    private String id = "";
    private String label = "";
    private double lat;
    private double lng;
    private float radius;

    public Geofence(){}

    public Geofence(String id, String label, double lat, double lng, float radius) {
        this.id = id;
        this.label = label;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Registered fences never expire and fire on both enter and exit; no other transition types
     * are requested.
     */
    public com.google.android.gms.location.Geofence toAndroidGeofence() {
        return new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(lat, lng, radius)
                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                .setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                        | com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    public String toJSONString(){
        JSONObject json = new JSONObject();

        try {
            json.put("uid", id);
            json.put("label", label);
            json.put("lat", lat);
            json.put("lng", lng);
            // JSONObject.put takes a double, so the float radius is widened; a NaN or infinite
            // value makes put throw, and the method then returns an empty string.
            json.put("radius", (double) radius);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

}
