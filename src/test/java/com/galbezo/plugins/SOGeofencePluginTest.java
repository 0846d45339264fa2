/*
 * Tests the geofence plugin's JavaScript actions through the harness. Setup replaces the stored
 * list, and add, remove and clear keep the stored list and the location service's registered ids
 * in step. Without permission nothing is stored, a call made while another is pending is refused,
 * and bad input leaves later calls working. Stored geofences are read back through getGeofences,
 * and registered ones from a static REGISTERED map on GeofencingClient.
 */
package com.galbezo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import de.calmenix.smartliving.app.CordovaHarness;

import java.util.Map;
import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOGeofencePluginTest {

    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private CordovaHarness app;

    @Before
    public void setUp() {
        // Each test starts a new harness; this class needs no mock server.
        app = CordovaHarness.start();
    }

    private void grantLocation() {
        // Fine location is granted to the application; without it, setup is expected to fail, as
        // the permission test shows.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The request ids that the location service holds. */
    static Set<?> registered() {
        // The map's keys are the registered request ids, which are the geofence uids here.
        return ((Map<?, ?>) CordovaHarness.getStatic("com.google.android.gms.location.GeofencingClient", "REGISTERED")).keySet();
    }

    static JSONObject fence(String uid, double lat, double lng, double radius) throws Exception {
        return new JSONObject().put("uid", uid).put("label", uid + " label").put("lat", lat).put("lng", lng).put("radius", radius);
    }

    private JSONArray stored() throws Exception {
        return new JSONArray(app.exec("SOGeofencePlugin", "getGeofences").next().getMessage());
    }

    @Test
    public void setupReplacesTheGeofencesAndRegistersThem() throws Exception {
        grantLocation();
        // The radius 250.5 checks that a fractional radius comes back unchanged in the stored
        // JSON.
        JSONArray first = new JSONArray().put(fence("home", 52.52, 13.405, 100)).put(fence("work", 52.5, 13.3, 250.5));

        PluginResult result = app.exec("SOGeofencePlugin", "setupGeofencing", "http://127.0.0.1:9/events", "device-1", first).next();

        assertEquals(OK, result.getStatus());
        // The stored list must equal the input exactly, field by field and in order.
        assertEquals(first.toString(), stored().toString());
        assertEquals(Set.of("home", "work"), registered());

        JSONArray second = new JSONArray().put(fence("park", 52.51, 13.35, 80));
        assertEquals(OK, app.exec("SOGeofencePlugin", "setupGeofencing", "http://127.0.0.1:9/events", "device-1", second).next().getStatus());
        assertEquals(second.toString(), stored().toString());
        // Only park stays registered, so setup also removes fences that are missing from the new
        // list.
        assertEquals(Set.of("park"), registered());
    }

    @Test
    public void addRemoveAndClearKeepStorageAndServiceInStep() throws Exception {
        grantLocation();

        assertEquals(OK, app.exec("SOGeofencePlugin", "addGeofence", "home", "Home", 52.52, 13.405, 100).next().getStatus());
        assertEquals(OK, app.exec("SOGeofencePlugin", "addGeofence", "work", "Work", 52.5, 13.3, 200).next().getStatus());
        assertEquals(Set.of("home", "work"), registered());

        assertEquals(OK, app.exec("SOGeofencePlugin", "removeGeofence", "home").next().getStatus());
        assertEquals("work", stored().getJSONObject(0).getString("uid"));
        assertEquals(Set.of("work"), registered());

        assertEquals(OK, app.exec("SOGeofencePlugin", "clearGeofences").next().getStatus());
        assertEquals(0, stored().length());
        assertEquals(Set.of(), registered());
    }

    @Test
    public void withoutLocationPermissionNothingIsStored() throws Exception {
        PluginResult result = app.exec("SOGeofencePlugin", "setupGeofencing", "http://127.0.0.1:9/events", "device-1",
                new JSONArray().put(fence("home", 52.52, 13.405, 100))).next();

        // Without the permission grant, setup fails and neither the storage nor the service
        // changes.
        assertEquals(ERROR, result.getStatus());
        assertEquals(0, stored().length());
        assertEquals(Set.of(), registered());
    }

    @Test
    public void aSecondCallWhileOneIsPendingIsRefusedWithMinus100() throws Exception {
        grantLocation();
        // This add's result is not taken yet, so it is still pending when getGeofences arrives.
        CordovaHarness.Call pending = app.exec("SOGeofencePlugin", "addGeofence", "home", "Home", 52.52, 13.405, 100);

        CordovaHarness.Call refused = app.exec("SOGeofencePlugin", "getGeofences");

        // The refused call is not reported as returned, and its result is ERROR with the message
        // -100; the pending add still completes OK.
        assertFalse(refused.returned);
        PluginResult result = refused.next();
        assertEquals(ERROR, result.getStatus());
        assertEquals("-100", result.getMessage());
        assertEquals(OK, pending.next().getStatus());
    }

    @Test
    public void anUnknownUidAMissingArgumentOrAnUnknownActionBlocksNothing() throws Exception {
        grantLocation();

        // Removing an unknown uid answers OK.
        assertEquals(OK, app.exec("SOGeofencePlugin", "removeGeofence", "nowhere").next().getStatus());
        // A missing radius makes exec throw JSONException, and the unknown action addGeofences is
        // not reported as returned.
        assertThrows(JSONException.class, () -> app.exec("SOGeofencePlugin", "addGeofence", "home", "Home", 52.52, 13.405));
        assertFalse(app.exec("SOGeofencePlugin", "addGeofences").returned);

        // A later add still works and registers, so neither failure left a call pending.
        assertEquals(OK, app.exec("SOGeofencePlugin", "addGeofence", "home", "Home", 52.52, 13.405, 100).next().getStatus());
        assertEquals(Set.of("home"), registered());
    }
}
