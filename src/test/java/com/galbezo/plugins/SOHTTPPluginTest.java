/*
 * Drives SOHTTPPlugin through Cordova's exec path against a local MockWebServer, checking both
 * what reaches the server and what comes back to JavaScript. Each test queues canned answers on
 * the inherited server and calls app.exec with url, headers, settings, a boolean and an optional
 * payload. It then takes the first PluginResult with next() and inspects the recorded request with
 * takeRequest. Success and error results alike carry the response as a JSON message with body,
 * code and headers.
 */
package com.galbezo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import de.calmenix.smartliving.app.AppWithServer;
import de.calmenix.smartliving.app.CordovaHarness;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOHTTPPluginTest extends AppWithServer {

    private String url;

    @Before
    public void setUp() throws Exception {
        // The server is started on port 0, so its port is only known after the base class's
        // @Before has run; JUnit runs that before this method, which is why the URL is built here
        // and not in a field initializer.
        url = server.url("/api/items").toString();
    }

    /**
     * The plugin hands the whole response over as a JSON string in the message, so each assertion
     * on body, code, headers or message parses it first.
     */
    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    @Test
    public void getAnswersBodyHeadersAndCode() throws Exception {
        server.enqueue(new MockResponse().setBody("[1,2]").addHeader("X-Answer", "42"));

        // Arguments are url, a header object, null settings and false; no payload follows for a
        // GET.
        PluginResult result = app.exec("SOHTTPPlugin", "get", url,
                new JSONObject().put("Accept", "application/json"), null, false).next();

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject response = json(result);
        assertEquals("[1,2]", response.getString("body"));
        assertEquals(200, response.getInt("code"));
        // Headers come as a JSON string nested inside the response, keyed by lowercased name: the
        // server sends "X-Answer" and it is read back as "x-answer".
        assertEquals("42", new JSONObject(response.getString("headers")).getString("x-answer"));
        // takeRequest gives up after five seconds and returns null, so a request that never
        // arrived fails on the next line instead of hanging the test.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("application/json", request.getHeader("Accept"));
    }

    @Test
    public void eachActionSendsItsMethodAndPostAndPutTheirPayload() throws Exception {
        // Each pair is the plugin action and the HTTP method expected on the wire.
        String[][] cases = {{"post", "POST"}, {"put", "PUT"}, {"delete", "DELETE"}, {"head", "HEAD"}};
        for (String[] c : cases) {
            // A HEAD answer carries no body, so the mock answers empty for it and "done" for the
            // others.
            server.enqueue(new MockResponse().setBody(c[0].equals("head") ? "" : "done"));
            JSONObject payload = new JSONObject().put("name", c[0]);
            // The payload goes as the seventh argument for every action, but the request body is
            // only checked where a body is sent.
            PluginResult result = app.exec("SOHTTPPlugin", c[0], url, null, null, false, payload).next();

            assertEquals(c[0], PluginResult.Status.OK.ordinal(), result.getStatus());
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals(c[1], request.getMethod());
            // Among these cases only "POST" and "PUT" start with P, so the JSON body and its
            // application/json content type are checked for just those two.
            if (c[1].startsWith("P")) {
                assertEquals(payload.toString(), request.getBody().readUtf8());
                assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
            }
        }

        // a lowercase content-type goes out once
        server.enqueue(new MockResponse());
        // The content type is given in lowercase and the payload is the plain string "x"; exactly
        // one Content-Type value of "text/plain" on the wire shows the plugin adds no
        // application/json next to the caller's header.
        app.exec("SOHTTPPlugin", "post", url, new JSONObject().put("content-type", "text/plain"), null, false, "x").next();
        assertEquals(List.of("text/plain"), server.takeRequest(5, TimeUnit.SECONDS).getHeaders().values("Content-Type"));
    }

    @Test
    public void nonSuccessStatusArrivesAsErrorOfTheSameShape() throws Exception {
        // A 404 is still turned into the full JSON shape with code, body and headers, only with
        // ERROR status.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));

        PluginResult result = app.exec("SOHTTPPlugin", "get", url, null, null, false).next();

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        JSONObject response = json(result);
        assertEquals(404, response.getInt("code"));
        assertEquals("missing", response.getString("body"));
        assertTrue(response.has("headers"));
    }

    @Test
    public void imageBodyArrivesBase64Encoded() throws Exception {
        // A real 4x4 PNG makes the answer binary image bytes rather than text, which is what sends
        // the body through Base64.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().addHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(png.toByteArray())));

        JSONObject response = json(app.exec("SOHTTPPlugin", "get", url, null, null, false).next());

        // The body arrives as Base64 text, and its data-URI prefix is reported separately in
        // mimeType; decoding it must give at least one byte.
        assertEquals("data:image/jpg;base64,", response.getString("mimeType"));
        assertTrue(Base64.decode(response.getString("body"), Base64.DEFAULT).length > 0);
        assertEquals(200, response.getInt("code"));
    }

    @Test
    public void settingsTimeoutsApplyAndMustBeWholeNumbers() throws Exception {
        // Headers are held back three seconds, far past the 300 ms read timeout, so the first call
        // must end in the client's failure path.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));

        // readTimeout is given as the number 300 and connectionTimeout as the string "1000"; this
        // call still reaches the server, so a whole number in a string is accepted.
        PluginResult timedOut = app.exec("SOHTTPPlugin", "get", url, null,
                new JSONObject().put("readTimeout", 300).put("connectionTimeout", "1000"), false).next();

        assertEquals(PluginResult.Status.ERROR.ordinal(), timedOut.getStatus());
        assertTrue(timedOut.getMessage(), json(timedOut).getString("message").startsWith("http request onFailure"));

        // A fractional writeTimeout is refused before any request is made: ERROR with "There is
        // some error", execute returns false, and the request count stays at the one from the
        // timed-out call.
        CordovaHarness.Call badSetting = app.exec("SOHTTPPlugin", "get", url, null,
                new JSONObject().put("writeTimeout", "1.5"), false);
        PluginResult refused = badSetting.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertTrue(refused.getMessage().contains("There is some error"));
        assertEquals(false, badSetting.returned);
        assertEquals(1, server.getRequestCount());
    }
}
