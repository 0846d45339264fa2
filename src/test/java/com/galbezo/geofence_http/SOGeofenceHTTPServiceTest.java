/*
 * Tests that geofence events are uploaded to an HTTP endpoint served by the mock server. A failed
 * POST is retried after a backoff with the same body, and without a device UID nothing is sent and
 * the event stays stored. Starting the plugin sends at most 500 stored events, none older than 24
 * hours. Every test first sets foreign-access authorization and the endpoint, and counts stored
 * events in the preferences file that holds them.
 */
package com.galbezo.geofence_http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.galbezo.auth.AuthManager;

import de.calmenix.smartliving.app.AppWithServer;
import de.calmenix.smartliving.app.CordovaHarness;
import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;
import de.calmenix.smartliving.frontend.geofence.util.PersistedList;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOGeofenceHTTPServiceTest extends AppWithServer {

    /**
     * Preferences file where the events are stored; the tests read it directly and also open a
     * PersistedList under the same name.
     */
    private static final String EVENTS = "com.galbezo.geofences.events";

    @Before
    public void setUp() throws Exception {
        AuthManager.getInstance(context).initForeignAccess("c0de-5");
        // The endpoint points at the mock server's /events path, so every event POST in these
        // tests reaches it.
        SOGeofenceHTTPService.setGeofenceEndpoint(context, server.url("/events").toString());
    }

    private static GeofenceEvent event(String geofenceId, long time) throws Exception {
        GeofenceEvent event = new GeofenceEvent(geofenceId, GeofenceEvent.Transition.LEFT);
        // GeofenceEvent sets its own time, so the private timestamp field is overwritten by
        // reflection to place an event in the past.
        Field timestamp = GeofenceEvent.class.getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        timestamp.set(event, new Date(time));
        return event;
    }

    private int storedEvents() {
        // Number of keys in the events file, which the tests take as the number of stored events.
        return context.getSharedPreferences(EVENTS, Context.MODE_PRIVATE).getAll().size();
    }

    @Test
    public void failedPostKeepsTheEventsAndIsSentAgainAfterTheBackoff() throws Exception {
        SOGeofenceHTTPService.setDeviceUID(context, "device-2");
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("{}"));

        new SOGeofenceEventListener().onGeofenceEvents(context, List.of(new GeofenceEvent("home", GeofenceEvent.Transition.ENTERED)));

        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        // The clock starts once the first request has arrived; the second must come at least 800
        // ms later, not at once.
        long failedAt = System.currentTimeMillis();
        RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
        assertFalse("sent again only after the backoff", System.currentTimeMillis() - failedAt < 800);
        assertEquals(first.getBody().readUtf8(), second.getBody().readUtf8());
        // Sent events are removed on another thread, so this polls every 50 ms, up to 100 times (5
        // s), until the file is empty.
        for (int i = 0; i < 100 && storedEvents() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, storedEvents());
    }

    @Test
    public void withoutDeviceUidNothingIsSentAndEventsStay() throws Exception {
        new SOGeofenceEventListener().onGeofenceEvents(context, List.of(new GeofenceEvent("home", GeofenceEvent.Transition.ENTERED)));

        Thread.sleep(300);
        assertEquals(0, server.getRequestCount());
        assertEquals(1, storedEvents());
    }

    @Test
    public void pluginStartSendsStoredEventsWithoutOldOnesAndAtMost500() throws Exception {
        SOGeofenceHTTPService.setDeviceUID(context, "device-2");
        PersistedList<GeofenceEvent> stored = new PersistedList<>(context, EVENTS, GeofenceEvent.class);
        long now = System.currentTimeMillis();
        stored.addEntry("old", event("old", now - 25 * 3600_000L));
        // Adds 501 events one minute apart, from g0 at 501 minutes old to g500 at one minute old,
        // plus one event 25 hours old; the body should keep the 500 newest and drop both g0 and
        // old.
        for (int i = 0; i <= 500; i++) {
            stored.addEntry("g" + i, event("g" + i, now - (501 - i) * 60_000L));
        }
        server.enqueue(new MockResponse().setBody("{}"));

        // Getting the plugin starts it, and the test expects that start alone to send the stored
        // events.
        app.plugin("SOGeofencePlugin");

        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("ForeignAccess c0de-5", post.getHeader("Authorization"));
        String body = post.getBody().readUtf8();
        assertEquals(500, new JSONArray(body).length());
        assertFalse("older than 24 h", body.contains("\"old\""));
        assertFalse("the oldest beyond 500", body.contains("\"g0\""));
    }
}
