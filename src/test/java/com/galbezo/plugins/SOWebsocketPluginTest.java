/*
 * Drives SOWebsocketPlugin against MockWebServer websocket upgrades and checks the events reported
 * on the one kept openWebSocket callback. Events arrive as JSON with KEY, MESSAGE and CODE:
 * ON_OPEN, ON_MESSAGE, ON_FAILURE and ON_CLOSED. socket() builds a server side that records what
 * it sees in serverEvents and greets with "hello", while closedByServer closes right after
 * opening. Retries after a failure or a server close wait on the main looper's clock, which
 * nextAfterTheBackoff moves forward. Pause and resume go through the activity controller, and the
 * Authorization header comes from AuthManager.
 */
package com.galbezo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galbezo.auth.AuthManager;
import com.galbezo.auth.AuthenticationData;
import com.galbezo.auth.TokenData;

import de.calmenix.smartliving.app.AppWithServer;
import de.calmenix.smartliving.app.CordovaHarness;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOWebsocketPluginTest extends AppWithServer {

    /** What the server side of each socket saw: "open", "message:<text>", "closing:<code>". */
    private final LinkedBlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();

    /** The next result while the main clock moves on in steps, as OkHttp's thread may post the reconnect late. */
    private static PluginResult nextAfterTheBackoff(CordovaHarness.Call socket) throws InterruptedException {
        // At most 50 steps, each moving the main clock 200 ms and then waiting up to 200 ms of
        // real time, so about ten seconds of clock time before null is returned.
        PluginResult result = null;
        for (int step = 0; result == null && step < 50; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            result = socket.nextWithin(200);
        }
        return result;
    }

    /** A websocket upgrade answering the protocol and saying hello. */
    private MockResponse socket(String protocol) {
        // The header is the protocol the server claims to have chosen; the client compares it with
        // the protocols it offered.
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", protocol).withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverEvents.add("open");
                webSocket.send("hello");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                serverEvents.add("message:" + text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                serverEvents.add("closing:" + code);
                // Answering the close with the same code completes the close handshake, which is
                // what lets the client report ON_CLOSED.
                webSocket.close(code, null);
            }
        });
    }

    /** A websocket upgrade that the server closes with the code as soon as it is open. */
    private static MockResponse closedByServer(int code) {
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "v1.json").withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The code is chosen per test: 1001 and 4001 lead to different reconnect behaviour
                // below.
                webSocket.close(code, "bye");
            }
        });
    }

    private CordovaHarness.Call open(boolean useAuthentication) throws Exception {
        // Arguments are url, the offered protocols v1.json and v2.json, 0, null and the
        // authentication flag.
        return app.exec("SOWebsocketPlugin", "openWebSocket", server.url("/ws").toString(),
                new JSONArray().put("v1.json").put("v2.json"), 0, null, useAuthentication);
    }

    private static String key(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage()).getString("KEY");
    }

    /**
     * Waits up to five seconds and yields null if the server side recorded nothing.
     */
    private String serverEvent() throws InterruptedException {
        return serverEvents.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void opensReceivesSendsAndClosesOnTheOneKeptCallback() throws Exception {
        server.enqueue(socket("v2.json"));

        CordovaHarness.Call socket = open(false);

        // Every event of the socket comes on this one Call; keepCallback true keeps it open for
        // the ones that follow.
        PluginResult opened = socket.next();
        assertEquals("ON_OPEN", key(opened));
        assertTrue(opened.getKeepCallback());
        PluginResult message = socket.next();
        assertEquals("ON_MESSAGE", key(message));
        assertEquals("hello", new JSONObject(message.getMessage()).getString("MESSAGE"));
        // Both offered protocols reach the server, whether as one header value or several, which
        // joining hides.
        assertEquals("v1.json, v2.json", String.join(", ", server.takeRequest().getHeaders().values("Sec-WebSocket-Protocol")));

        app.exec("SOWebsocketPlugin", "sendMessage", "ping");
        // serverEvents is in arrival order, and "open" was recorded at the upgrade, before the
        // ping.
        assertEquals("open", serverEvent());
        assertEquals("message:ping", serverEvent());

        app.exec("SOWebsocketPlugin", "closeConnection");
        // closeConnection closes with the normal code 1000, which the server echoes back.
        assertEquals("closing:1000", serverEvent());
        // Before ON_CLOSED, the open call receives one more result with an empty message.
        PluginResult sent = socket.next();
        assertEquals("", sent.getStrMessage());
        PluginResult closed = socket.next();
        // ON_CLOSED comes with ERROR status and the close code in CODE.
        assertEquals(PluginResult.Status.ERROR.ordinal(), closed.getStatus());
        assertEquals("ON_CLOSED", key(closed));
        assertEquals(1000, new JSONObject(closed.getMessage()).getInt("CODE"));
    }

    @Test
    public void protocolThatWasNotRequestedIsClosed() throws Exception {
        // v9.json was never offered, so the handshake is rejected and the plugin reports it as
        // ON_CLOSED carrying OkHttp's message.
        server.enqueue(socket("v9.json"));

        PluginResult closed = open(false).next();

        assertEquals("ON_CLOSED", key(closed));
        assertEquals("Server specified Sec-WebSocket-Protocol that wasn't requested.",
                new JSONObject(closed.getMessage()).getString("MESSAGE"));
    }

    @Test
    public void withoutProtocolsAnAnswerWithoutOneOpens() throws Exception {
        // The queued socket is stripped of its protocol header, and an empty protocol list is
        // sent; an answer naming no protocol is then accepted and the socket opens.
        server.enqueue(socket("v1.json").removeHeader("Sec-WebSocket-Protocol"));

        CordovaHarness.Call socket = app.exec("SOWebsocketPlugin", "openWebSocket", server.url("/ws").toString(),
                new JSONArray(), 0, null, false);

        assertEquals("ON_OPEN", key(socket.next()));
        assertEquals("hello", new JSONObject(socket.next().getMessage()).getString("MESSAGE"));
    }

    @Test
    public void authenticationHeaderIsSentOrTheOpenFailsWith401() throws Exception {
        // Without any credentials set up, the open is refused before a request is made: ON_FAILURE
        // with code 401 inside MESSAGE, and the server count stays 0.
        PluginResult refused = open(true).next();
        assertEquals("ON_FAILURE", key(refused));
        assertEquals(401, new JSONObject(refused.getMessage()).getJSONObject("MESSAGE").getInt("code"));
        assertEquals(0, server.getRequestCount());

        // Foreign access with this code yields the header value "ForeignAccess c0de-7" on the next
        // open.
        AuthManager.getInstance(context).initForeignAccess("c0de-7");
        server.enqueue(socket("v1.json"));
        assertEquals("ON_OPEN", key(open(true).next()));
        assertEquals("ForeignAccess c0de-7", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void failedConnectionIsOpenedAgainAfterTheBackoffDelay() throws Exception {
        // The 503 fails the first upgrade; the second answer waits for the retry.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(socket("v1.json"));
        CordovaHarness.Call socket = open(false);
        assertEquals("ON_FAILURE", key(socket.next()));

        // nextWithin only runs tasks already due on the main looper, so nothing arrives until the
        // backoff delay is passed on its clock.
        assertNull(socket.nextWithin(300));

        assertEquals("ON_OPEN", key(nextAfterTheBackoff(socket)));
        // Two requests: the failed upgrade and the retry.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void pauseClosesTheSocketAndResumeOpensItAgain() throws Exception {
        server.enqueue(socket("v1.json"));
        CordovaHarness.Call socket = open(false);
        assertEquals("ON_OPEN", key(socket.next()));
        assertEquals("ON_MESSAGE", key(socket.next()));

        // Pausing the activity closes the socket with 1000 and reports ON_CLOSED on the same
        // callback.
        app.controller.pause();
        assertEquals("ON_CLOSED", key(socket.next()));
        assertEquals("open", serverEvent());
        assertEquals("closing:1000", serverEvent());

        server.enqueue(socket("v1.json"));
        // Resuming opens again on the same callback, using the second queued answer.
        app.controller.resume();
        assertEquals("ON_OPEN", key(socket.next()));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void finishedTokenRefreshReconnectsWithTheNewHeaderAndLogoutCloses() throws Exception {
        AuthenticationData data = AuthenticationData.createBuilder()
                .accessTokenURI(server.url("/oauth/token").toString()).clientId("app").clientSecret("secret")
                .logoutURL(server.url("/logout").toString()).build();
        // With these tokens the open first asks for new ones: the first request goes to
        // /oauth/token, and the socket then carries "Bearer new".
        AuthManager.getInstance(context).initOAuth(new TokenData("old", "refresh-1", 0L), data);
        server.enqueue(CordovaHarness.tokens("new"));
        server.enqueue(socket("v1.json"));

        CordovaHarness.Call socket = open(true);

        assertEquals("ON_OPEN", key(socket.next()));
        assertEquals("/oauth/token", server.takeRequest().getPath());
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"));

        // An empty 200 answers the logout request, after which the socket is closed with 1000.
        server.enqueue(new MockResponse());
        // The logout's own result goes to a new Call, separate from the socket's callback.
        AuthManager.getInstance(context).logoutRequest(new com.galbezo.util.SONativeCallbackSimple(app.newCall()));
        assertEquals("open", serverEvent());
        assertEquals("closing:1000", serverEvent());
    }

    @Test
    public void closeFromTheServerIsReportedAndReconnectedUnlessTheTokenExpired() throws Exception {
        // The first connection is closed with 1001 and the reconnect with 4001.
        server.enqueue(closedByServer(1001));
        server.enqueue(closedByServer(4001));
        CordovaHarness.Call socket = open(false);
        assertEquals("ON_OPEN", key(socket.next()));
        PluginResult goingAway = socket.next();
        assertEquals("ON_CLOSED", key(goingAway));
        assertEquals(1001, new JSONObject(goingAway.getMessage()).getInt("CODE"));

        // After 1001 a reconnect follows, but only once the backoff delay has passed on the main
        // clock.
        assertNull(socket.nextWithin(300));
        assertEquals("ON_OPEN", key(nextAfterTheBackoff(socket)));
        PluginResult expired = socket.next();
        assertEquals("ON_CLOSED", key(expired));
        assertEquals(4001, new JSONObject(expired.getMessage()).getInt("CODE"));

        assertNull(socket.nextWithin(300));
        // After 4001, even thirty seconds of main clock bring no reconnect, and the count stays at
        // the two upgrades.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(socket.nextWithin(300));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void laterConnectionsWorkAfterARejectedProtocolAPauseOrANullPingInterval() throws Exception {
        // A rejected protocol must leave the plugin able to open again on a new callback.
        server.enqueue(socket("v9.json"));
        assertEquals("ON_CLOSED", key(open(false).next()));

        server.enqueue(socket("v1.json"));
        // Only three arguments are given, with null third, so the remaining ones are missing from
        // the JSON array altogether.
        CordovaHarness.Call socket = app.exec("SOWebsocketPlugin", "openWebSocket", server.url("/ws").toString(),
                new JSONArray().put("v1.json"), null);
        assertEquals("ON_OPEN", key(socket.next()));
        assertEquals("hello", new JSONObject(socket.next().getMessage()).getString("MESSAGE"));

        app.controller.pause();
        assertEquals("ON_CLOSED", key(socket.next()));
        // After the pause, resume meets a 503 first, so the reopen fails and is retried after the
        // backoff.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(socket("v1.json"));
        app.controller.resume();
        assertEquals("ON_FAILURE", key(socket.next()));
        assertNull(socket.nextWithin(300));
        assertEquals("ON_OPEN", key(nextAfterTheBackoff(socket)));
    }
}
