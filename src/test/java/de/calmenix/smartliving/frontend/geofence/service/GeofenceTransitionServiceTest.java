/*
 * Drives the geofence flow end to end under Robolectric, with stub Play services clients that keep
 * registrations in static maps. setUp sets up one "home" fence of 100 m around LAT/LNG through the
 * Cordova plugin, with events posted to the mock server. The helpers fire the PendingIntents that
 * the code registered in the stubs, then hand each intent that RecordingJobScheduler caught to
 * GeofenceTransitionService.onHandleWork. The tests check that a transition waits for a fresh
 * location before it is posted or dropped, the verifier's age and radius rules, and that a boot
 * broadcast registers the stored fences again.
 */
package de.calmenix.smartliving.frontend.geofence.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.galbezo.auth.AuthManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import de.calmenix.smartliving.app.AppWithServer;
import de.calmenix.smartliving.app.CordovaHarness;
import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin;
import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;
import de.calmenix.smartliving.frontend.geofence.model.LocationEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Geofence events from the device to the backend, and the geofences after a reboot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class GeofenceTransitionServiceTest extends AppWithServer {

    /**
     * Centre of the "home" fence created in setUp; the tests offset it in degrees of latitude,
     * where 0.001° is about 111 m.
     */
    private static final double LAT = 52.52;
    private static final double LNG = 13.405;

    @Before
    public void setUp() throws Exception {
        // WORK is static and outlives a test, so it is emptied first; otherwise runEnqueuedWork
        // would replay intents from an earlier test.
        RecordingJobScheduler.WORK.clear();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The post is expected to carry this token in its Authorization header as "ForeignAccess
        // c0de-9".
        AuthManager.getInstance(context).initForeignAccess("c0de-9");
        JSONArray home = new JSONArray().put(new JSONObject().put("uid", "home").put("label", "Home")
                .put("lat", LAT).put("lng", LNG).put("radius", 100));
        // The events URL points at the mock server, so the posted events can be read back with
        // takeRequest; device-1 comes back as deviceUID.
        app.exec("SOGeofencePlugin", "setupGeofencing", server.url("/events").toString(), "device-1", home).next();
    }

    /**
     * Reads a private static map of a stub client by class name and field name, which lets the
     * tests inspect and clear what the code registered.
     */
    private static Map<?, ?> registry(String client, String field) {
        return (Map<?, ?>) CordovaHarness.getStatic("com.google.android.gms.location." + client, field);
    }

    /** The device reports a transition of "home" through the PendingIntent registered for it. */
    private void deviceSendsTransition(int transition) throws Exception {
        // The PendingIntent the code passed to addGeofences for request id "home"; if that fence
        // was never added this is null and the send below throws a NullPointerException.
        PendingIntent registered = (PendingIntent) registry("GeofencingClient", "REGISTERED").get("home");
        // Carries exactly the two extras that the stub's GeofencingEvent.fromIntent reads.
        registered.send(context, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(List.of("home"))));
        // Runs the main looper's queued work, so the delivered intent is handled before the caller
        // looks for enqueued work.
        CordovaHarness.idleMain();
    }

    /** The device reports a location through the PendingIntent of the location updates. */
    private void deviceSendsLocation(double lat, double lng, long time) throws Exception {
        // Takes the first registration; the tests expect only one, and an empty map throws
        // NoSuchElementException here.
        PendingIntent updates = (PendingIntent) registry("FusedLocationProviderClient", "UPDATES").keySet().iterator().next();
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        // LocationResult.extractResult reads this list, oldest first, so the one location is also
        // the latest.
        updates.send(context, 0, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS,
                new ArrayList<>(List.of(location))));
        CordovaHarness.idleMain();
    }

    /** Android runs the enqueued work in GeofenceTransitionService, as JobIntentService does. */
    private void runEnqueuedWork() {
        // Fails at once if the preceding send enqueued nothing, rather than passing with no work
        // run.
        assertTrue("no work was enqueued", !RecordingJobScheduler.WORK.isEmpty());
        // Calling onHandleWork directly runs each item synchronously on the test thread, in the
        // order it was enqueued.
        ServiceController<GeofenceTransitionService> service = Robolectric.buildService(GeofenceTransitionService.class).create();
        for (Intent work : RecordingJobScheduler.WORK) {
            service.get().onHandleWork(work);
        }
        // Cleared so the next call does not hand the same intents to the service again.
        RecordingJobScheduler.WORK.clear();
        service.destroy();
    }

    @Test
    public void verifiedEnterIsPostedToTheBackendAndLocationUpdatesStop() throws Exception {
        // The response for the one post this test expects.
        server.enqueue(new MockResponse().setBody("{}"));

        deviceSendsTransition(Geofence.GEOFENCE_TRANSITION_ENTER);
        // An ENTER is not posted at once; the service first asks for location updates, as the next
        // assertion checks.
        runEnqueuedWork();
        assertEquals("location updates run while the event waits", 1, registry("FusedLocationProviderClient", "UPDATES").size());
        // 0.0003° north is about 33 m from the centre, inside the 100 m radius, so the waiting
        // ENTERED is confirmed and posted.
        deviceSendsLocation(LAT + 0.0003, LNG, System.currentTimeMillis());
        runEnqueuedWork();

        // Waits up to 5 s for the post; takeRequest gives null on timeout, which then fails on the
        // next line.
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/events", post.getPath());
        assertEquals("ForeignAccess c0de-9", post.getHeader("Authorization"));
        JSONArray events = new JSONArray(post.getBody().readUtf8());
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("home", event.getString("geofenceUID"));
        assertEquals("device-1", event.getString("deviceUID"));
        assertEquals("ENTERED", event.getString("state"));
        // A UTC timestamp with milliseconds, shaped yyyy-MM-ddTHH:mm:ss.SSSZ.
        assertTrue(event.getString("eventTime"), event.getString("eventTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals(0, registry("FusedLocationProviderClient", "UPDATES").size());
        // The stored events may be removed only after takeRequest has returned, so this polls up
        // to 100 × 50 ms = 5 s and stops as soon as the store is empty.
        for (int i = 0; i < 100 && !storedEvents().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("success removes the sent events", Map.of(), storedEvents());
    }

    /**
     * Pending events are kept in this SharedPreferences file; getAll gives an empty map when none
     * remain.
     */
    private Map<String, ?> storedEvents() {
        return context.getSharedPreferences("com.galbezo.geofences.events", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void staleLocationKeepsTheEventWaitingAndAnUnverifiedEventIsDropped() throws Exception {
        // No response is queued, because this test expects no post at all.
        deviceSendsTransition(Geofence.GEOFENCE_TRANSITION_EXIT);
        runEnqueuedWork();

        // A location 60 s old is far beyond the 11 s that already counts as stale in the verifier
        // test, so the event keeps waiting.
        deviceSendsLocation(LAT, LNG, System.currentTimeMillis() - 60_000);
        runEnqueuedWork();
        assertEquals("a stale location verifies nothing", 1, registry("FusedLocationProviderClient", "UPDATES").size());

        // A fresh fix at the centre, 0 m away, lies inside the fence and contradicts the LEFT, so
        // the event is dropped and updates stop.
        deviceSendsLocation(LAT, LNG, System.currentTimeMillis());
        runEnqueuedWork();
        assertEquals("the event is handled", 0, registry("FusedLocationProviderClient", "UPDATES").size());
        // Gives any post 300 ms to reach the server before the request count is checked.
        Thread.sleep(300);
        assertEquals("a LEFT inside the fence is not reported", 0, server.getRequestCount());
    }

    @Test
    public void verifierDropsStaleAndTooCloseLocationsAndMatchesTransitionsToTheRadius() {
        GeofenceTransitionVerifier verifier = new GeofenceTransitionVerifier(context);
        long now = System.currentTimeMillis();
        // Ages of 11 s and 1 s are rejected and 5 s is kept, so a valid location falls in a window
        // between those ages; the returned list keeps input order.
        LocationEvent stale = new LocationEvent(LAT, LNG, now - 11_000);
        LocationEvent valid = new LocationEvent(LAT, LNG, now - 5_000);
        LocationEvent tooClose = new LocationEvent(LAT, LNG, now - 1_000);
        assertEquals(Arrays.asList(stale, tooClose), verifier.findInvalidLocationEvents(Arrays.asList(stale, valid, tooClose)));

        GeofenceEvent entered = new GeofenceEvent("home", GeofenceEvent.Transition.ENTERED);
        GeofenceEvent left = new GeofenceEvent("home", GeofenceEvent.Transition.LEFT);
        GeofenceEvent unknown = new GeofenceEvent("nowhere", GeofenceEvent.Transition.ENTERED);
        List<GeofenceEvent> events = Arrays.asList(entered, left, unknown);
        LocationEvent inside = new LocationEvent(LAT + 0.0008, LNG, now);   // about 89 m from the centre
        LocationEvent outside = new LocationEvent(LAT + 0.0010, LNG, now);  // about 111 m
        // ENTERED is kept only for a location inside the radius and LEFT only for one outside; the
        // event for the unknown fence "nowhere" is dropped both times.
        assertEquals(List.of(entered), verifier.verifyGeofenceEvents(events, List.of(inside)));
        assertEquals(List.of(left), verifier.verifyGeofenceEvents(events, List.of(outside)));
    }

    @Test
    public void bootRegistersTheStoredGeofencesAgain() {
        // Emptied so that a "home" entry afterwards can only come from handling the boot
        // broadcast.
        registry("GeofencingClient", "REGISTERED").clear();
        // Clears GeofenceAdmin's static instance, so the boot path cannot reuse the one built in
        // setUp and has to rebuild from what was stored.
        CordovaHarness.setStatic(GeofenceAdmin.class.getName(), "instance", null);

        // Robolectric delivers the broadcast to the app's receivers, and idleMain lets them run
        // before the check.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CordovaHarness.idleMain();

        assertEquals(Set.of("home"), registry("GeofencingClient", "REGISTERED").keySet());
    }
}
