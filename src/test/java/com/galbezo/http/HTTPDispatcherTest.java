/*
 * Tests authorized GET requests through the dispatcher against a mock server that also acts as the
 * OAuth token endpoint. Each case logs in with a token pair whose expiry decides whether a refresh
 * runs first. It queues canned answers in the order they will be requested, then checks the plugin
 * results, the requests the server saw and the tokens left in the key store. The cases are no
 * login, one refresh shared by waiting requests, a refused or lost refresh, a backend 401, and
 * logout during a refresh.
 */
package com.galbezo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbezo.auth.AuthManager;
import com.galbezo.auth.AuthenticationData;
import com.galbezo.auth.TokenData;
import com.galbezo.util.KeyStoreUtil;
import com.galbezo.util.SONativeCallbackSimple;

import de.calmenix.smartliving.app.AppWithServer;
import de.calmenix.smartliving.app.CordovaHarness;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Authorized requests and the OAuth token refresh they wait for. */
@RunWith(RobolectricTestRunner.class)
public class HTTPDispatcherTest extends AppWithServer {

    /**
     * getStatus returns an int, so statuses are compared by ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    private void logInWithToken(String accessToken, long expiry) {
        logInWithToken(accessToken, expiry, server.url("/oauth/token").toString());
    }

    private void logInWithToken(String accessToken, long expiry, String tokenUri) {
        AuthenticationData data = AuthenticationData.createBuilder()
                .accessTokenURI(tokenUri).clientId("app").clientSecret("secret").build();
        // The plus sign in the refresh token lets the refresh test check that it is form-encoded
        // as %2B.
        AuthManager.getInstance(context).initOAuth(new TokenData(accessToken, "refresh+1", expiry), data);
    }

    private TokenData storedTokens() throws Exception {
        // Reads the token pair back from its key store entry; null means the tokens were dropped.
        return new KeyStoreUtil(context).load(TokenData.class, "oauth_token_data");
    }

    @Test
    public void withoutAuthenticationAnswers401AndSendsNothing() throws Exception {
        PluginResult result = authorizedGet().next();

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(401, new JSONObject(result.getMessage()).getInt("code"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void expiredTokenIsRefreshedWhileRequestsWaitThenTheyGoOut() throws Exception {
        // An expiry one second in the past forces a refresh before any request goes out.
        logInWithToken("old", System.currentTimeMillis() - 1000);
        // The 300 ms delay keeps the refresh running while the second GET is queued, so both GETs
        // must wait for the same single refresh.
        server.enqueue(CordovaHarness.tokens("new").setBodyDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("a"));
        server.enqueue(new MockResponse().setBody("b"));

        CordovaHarness.Call first = authorizedGet();
        CordovaHarness.Call second = authorizedGet();

        assertEquals(OK, first.next().getStatus());
        assertEquals(OK, second.next().getStatus());
        // The refresh is the first request the server sees, and both GETs follow it, so only one
        // refresh ran.
        RecordedRequest refresh = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/oauth/token", refresh.getPath());
        String form = refresh.getBody().readUtf8();
        assertTrue(form, form.contains("grant_type=refresh_token") && form.contains("refresh_token=refresh%2B1"));
        assertEquals("Bearer new", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        assertEquals("Bearer new", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        assertEquals("new", storedTokens().getAccessToken());
        assertEquals("refresh-2", storedTokens().getRefreshToken());
    }

    @Test
    public void refusedRefreshAnswersWaitingRequestsWith401AndDropsTheToken() throws Exception {
        logInWithToken("old", System.currentTimeMillis() - 1000);
        // A 400 answer means the token server refused the refresh token.
        server.enqueue(new MockResponse().setResponseCode(400).setBody("invalid_grant"));

        PluginResult result = authorizedGet().next();

        assertEquals(401, new JSONObject(result.getMessage()).getInt("code"));
        assertEquals(1, server.getRequestCount());
        assertNull(storedTokens());
        // the dropped tokens are not tried again
        assertEquals(401, new JSONObject(authorizedGet().next().getMessage()).getInt("code"));
        // Still one request in all: with no tokens left, the second GET is refused locally and no
        // new refresh runs.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void refreshLostInTransitAnswersWaitingRequestsWith401AndKeepsTheTokens() throws Exception {
        // the answer is cut off inside its body
        logInWithToken("old", System.currentTimeMillis() - 1000);
        // The headers arrive but the connection closes during the body, so the refresh fails in
        // transit instead of being refused.
        server.enqueue(CordovaHarness.tokens("new").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertEquals(401, new JSONObject(authorizedGet().next().getMessage()).getInt("code"));
        assertEquals("refresh+1", storedTokens().getRefreshToken());

        // the token server can't be reached
        MockWebServer gone = new MockWebServer();
        // Starts and then shuts down a server only to get a local address where nothing listens,
        // so the refresh cannot connect.
        gone.start(InetAddress.getByName("127.0.0.1"), 0);
        String goneUri = gone.url("/oauth/token").toString();
        gone.shutdown();
        logInWithToken("old", System.currentTimeMillis() - 1000, goneUri);
        assertEquals(401, new JSONObject(authorizedGet().next().getMessage()).getInt("code"));
        // In both transport failures the refresh token is kept, unlike after a refused refresh.
        assertEquals("refresh+1", storedTokens().getRefreshToken());
    }

    @Test
    public void backend401DropsTheAccessTokenAndRefreshes() throws Exception {
        // The token stays valid for an hour, so no refresh runs until the backend answers 401.
        logInWithToken("revoked", System.currentTimeMillis() + 3600_000);
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(CordovaHarness.tokens("fresh"));
        server.enqueue(new MockResponse().setBody("ok"));

        PluginResult result = authorizedGet().next();

        assertEquals(OK, result.getStatus());
        // Order the server sees: the GET with the revoked token, then the refresh, then the same
        // GET repeated with the fresh token.
        assertEquals("Bearer revoked", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        assertEquals("/oauth/token", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("Bearer fresh", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
    }

    @Test
    public void logoutDropsRequestsWaitingForARefresh() throws Exception {
        logInWithToken("old", System.currentTimeMillis() - 1000);
        // The token answer is held back 500 ms, so the request is still waiting when logout runs.
        server.enqueue(CordovaHarness.tokens("new").setBodyDelay(500, TimeUnit.MILLISECONDS));
        CordovaHarness.Call waiting = authorizedGet();

        AuthManager.getInstance(context).logoutRequest(new SONativeCallbackSimple(app.newCall()));

        // The waiting call gets no result within 1.5 s and only the refresh reached the server, so
        // the dropped GET was never sent.
        assertNull(waiting.nextWithin(1500));
        assertEquals(1, server.getRequestCount());
    }
}
