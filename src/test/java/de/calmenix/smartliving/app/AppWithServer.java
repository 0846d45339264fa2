package de.calmenix.smartliving.app;

import android.content.Context;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests whose servers (backend, OAuth, websocket, geofence endpoint) a MockWebServer
 * on 127.0.0.1 stands in for: the server started, then the app.
 */
public abstract class AppWithServer {

    protected final MockWebServer server = new MockWebServer();
    protected CordovaHarness app;
    protected Context context;

    @Before
    public void startServerAndApp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        app = CordovaHarness.start();
        context = app.activity.getApplicationContext();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** An authorized GET of /api/state, as SOGeofenceHTTPService sends its requests. */
    protected CordovaHarness.Call authorizedGet() {
        return app.authorizedGet(server.url("/api/state").toString());
    }
}
