/*
 * Tests the OAuth and foreign-access parts of the auth plugin, using the Cordova activity, the
 * LoginActivity that hosts the login page, and a mock server as the authorize, token and logout
 * endpoint. A login is played by hand. The plugin starts LoginActivity for a result, and the test
 * builds it from that intent and feeds its WebView client redirect URLs or errors. The test then
 * waits for it to finish and hands its result back, so the pending call can answer. Other cases
 * cover login failures, state checking, an encrypted foreign-access code that survives a restart,
 * both kinds of logout, and closing the login view.
 */
package com.galbezo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.galbezo.auth.AuthManager;
import com.galbezo.auth.LoginActivity;
import com.galbezo.http.HTTPDispatcher;

import de.calmenix.smartliving.app.AppWithServer;
import de.calmenix.smartliving.app.CordovaHarness;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SOAuthPluginTest extends AppWithServer {

    /**
     * Redirect URI passed to authenticateOAuth; the login treats URLs that start with it as the
     * OAuth callback.
     */
    static final String REDIRECT_URI = "https://app.example/callback";
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private CordovaHarness.Call authenticate() throws Exception {
        // Arguments in the order authenticateOAuth takes them: authorize URL, token URL, response
        // type, redirect URI, client id, client secret, scope, state, logout URL and two further
        // page links.
        return app.exec("SOAuthPlugin", "authenticateOAuth", server.url("/authorize").toString(),
                server.url("/oauth/token").toString(), "code", REDIRECT_URI, "app", "secret", "openid",
                "xyz", server.url("/logout").toString(), "https://register.example", "https://reset.example");
    }

    private static void awaitFinishing(LoginActivity login) throws InterruptedException {
        // The token exchange finishes asynchronously, so this lets the main thread run and polls
        // every 20 ms, up to 500 times (about 10 s), until LoginActivity finishes.
        for (int i = 0; i < 500 && !login.isFinishing(); i++) {
            CordovaHarness.idleMain();
            Thread.sleep(20);
        }
        assertTrue("LoginActivity did not finish", login.isFinishing());
    }

    /** The login page's WebView, looked up by name as LoginActivity does. */
    private static WebView webViewOf(LoginActivity login) {
        // The view id is found from the resource name webview.
        return login.findViewById(login.getResources().getIdentifier("webview", "id", login.getPackageName()));
    }

    /** Hands LoginActivity's result back through Cordova's onActivityResult, as Android does. */
    private void returnResult(Intent started, LoginActivity login) {
        // The pending authenticate call can answer only after the Cordova activity receives
        // LoginActivity's result code and intent.
        shadowOf(app.activity).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The whole login: LoginActivity, the redirect with a code, the token POST, the result. */
    private PluginResult logIn(String accessToken) throws Exception {
        // Queued before the login starts, because the token POST is the only request a successful
        // login sends.
        server.enqueue(CordovaHarness.tokens(accessToken));
        CordovaHarness.Call call = authenticate();
        Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        WebView webView = webViewOf(login);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // Compares the authorize URL up to the registerUserURL parameter: response type, client
        // id, URL-encoded redirect URI, scope and state, in that order.
        assertEquals(server.url("/authorize") + "?response_type=code&client_id=app"
                + "&redirect_uri=https%3A%2F%2Fapp.example%2Fcallback&scope=openid&state=xyz", loaded.substring(0, loaded.indexOf("&registerUserURL")));
        // The client secret may appear only in the token POST, never in the page URL.
        assertFalse(loaded, loaded.contains("secret"));

        // A true return means the WebView does not load the callback itself; the code from it is
        // exchanged instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT_URI + "?code=c0de&state=xyz"));
        awaitFinishing(login);
        RecordedRequest tokenRequest = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/oauth/token", tokenRequest.getPath());
        String form = tokenRequest.getBody().readUtf8();
        // An authorization-code exchange, carrying the code from the redirect and the client
        // secret in the form.
        assertTrue(form, form.contains("code=c0de") && form.contains("client_secret=secret") && form.contains("grant_type=authorization_code"));

        returnResult(started, login);
        return call.next();
    }

    @Test
    public void oauthLoginStoresTokensAndAuthorizesWithBearer() throws Exception {
        PluginResult result = logIn("access-1");

        assertEquals(OK, result.getStatus());
        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals(OK, authorizedGet().next().getStatus());
        assertEquals("Bearer access-1", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
    }

    @Test
    public void loginFailuresAnswerNetworkDefaultOrCancel() throws Exception {
        // the page can't be reached for lack of network
        CordovaHarness.Call call = authenticate();
        Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        WebView webView = webViewOf(login);
        // A load error described as a lost internet connection should end the login with ERROR and
        // the message NETWORK.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", "x");
        returnResult(started, login);
        PluginResult result = call.next();
        assertEquals(ERROR, result.getStatus());
        assertEquals("NETWORK", result.getStrMessage());

        // the user leaves through an app link
        call = authenticate();
        started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        webView = webViewOf(login);
        // A link with another scheme closes the login, and the call answers OK with CANCEL, not an
        // error.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "smartliving://home");
        returnResult(started, login);
        result = call.next();
        assertEquals(OK, result.getStatus());
        assertEquals("CANCEL", result.getStrMessage());

        // the user denies consent
        call = authenticate();
        started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        webView = webViewOf(login);
        // An error parameter on the callback finishes the login at once, and the answer carries
        // DEFAULT.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT_URI + "?error=access_denied&state=xyz");
        assertTrue(login.isFinishing());
        returnResult(started, login);
        assertEquals("DEFAULT", call.next().getStrMessage());

        // LoginActivity gets no AUTH_DATA
        call = authenticate();
        started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A copy of the start intent without AUTH_DATA; LoginActivity should finish at once,
        // answer ERROR with DEFAULT and send no request.
        Intent withoutData = new Intent(started);
        withoutData.removeExtra("AUTH_DATA");
        login = Robolectric.buildActivity(LoginActivity.class, withoutData).setup().get();
        assertTrue(login.isFinishing());
        returnResult(started, login);
        result = call.next();
        assertEquals(ERROR, result.getStatus());
        assertEquals("DEFAULT", result.getStrMessage());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loginFollowsOwnLinksIgnoresAForeignStateAndKeepsItsCallback() throws Exception {
        server.enqueue(CordovaHarness.tokens("access-3"));
        CordovaHarness.Call call = authenticate();
        Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        WebView webView = webViewOf(login);

        // a link of the login pages with the redirect's scheme loads in the login
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://login.example/forgot-password");
        // An https link is loaded inside the login WebView, not treated as the callback.
        assertEquals("https://login.example/forgot-password", shadowOf(webView).getLastLoadedUrl());
        // a code with another state is not exchanged
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT_URI + "?code=forged&state=other");
        // The callback's state must equal the xyz given to authenticateOAuth; with another state
        // no token request goes out and the login stays open.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertFalse(login.isFinishing());
        // another action meanwhile answers itself only
        assertEquals(OK, app.exec("SOAuthPlugin", "checkTransparencyState").next().getStatus());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT_URI + "?code=c0de&state=xyz");
        awaitFinishing(login);
        returnResult(started, login);
        assertEquals(OK, call.next().getStatus());
    }

    @Test
    public void foreignAccessCodeIsStoredEncryptedAndSurvivesARestart() throws Exception {
        assertEquals(OK, app.exec("SOAuthPlugin", "saveForeignAccessCode", "c0de-42").next().getStatus());

        // Read directly from preferences to check that the code is stored but not in plain text.
        String stored = context.getSharedPreferences("smart-living", Context.MODE_PRIVATE).getString("foreign_access_code", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("c0de-42"));

        // a restart: new singletons read what was stored
        CordovaHarness.setStatic(AuthManager.class.getName(), "instance", null);
        // Clearing both singletons acts as a restart, so the next request must read the code back
        // from storage and decrypt it.
        CordovaHarness.setStatic(HTTPDispatcher.class.getName(), "INSTANCE", null);
        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals(OK, authorizedGet().next().getStatus());
        assertEquals("ForeignAccess c0de-42", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));

        // a save that fails keeps the code out of the log
        app.exec("SOLoggerPlugin", "toggleLoggerFlag", true).next();
        // Overwrites the stored encryptionKey entry so that the next save fails, as the log check
        // below expects.
        context.getSharedPreferences("smart-living", Context.MODE_PRIVATE).edit().putString("encryptionKey", "00").commit();
        app.exec("SOAuthPlugin", "saveForeignAccessCode", "c0de-43").next();
        // Today's log, asked for in the yyyy-MM-dd form that getDailyLog takes.
        String log = app.exec("SOLoggerPlugin", "getDailyLog", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).next().getStrMessage();
        assertTrue(log, log.contains("Error saving foreign_access_code"));
        assertFalse(log, log.contains("c0de-43"));
    }

    @Test
    public void logoutAfterOAuthCallsTheLogoutUrlAndClearsAuthentication() throws Exception {
        logIn("access-2");
        server.enqueue(new MockResponse().setBody("bye"));

        PluginResult result = app.exec("SOAuthPlugin", "logout").next();

        assertEquals(OK, result.getStatus());
        assertEquals(200, new JSONObject(result.getMessage()).getInt("code"));
        RecordedRequest logout = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/logout", logout.getPath());
        // The logout URL is called with the bearer token from the login.
        assertEquals("Bearer access-2", logout.getHeader("Authorization"));
        PluginResult refused = authorizedGet().next();
        assertEquals(401, new JSONObject(refused.getMessage()).getInt("code"));
        // Two requests in all, the token POST and the logout; the GET after logout is refused
        // locally with 401.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void logoutWithForeignCodeAnswersAtOnceAndForgetsTheCode() throws Exception {
        app.exec("SOAuthPlugin", "saveForeignAccessCode", "c0de-42").next();

        PluginResult result = app.exec("SOAuthPlugin", "logout").next();

        assertEquals(OK, result.getStatus());
        // A new AuthManager reads from storage, so an empty header value shows the code was
        // removed from storage and not just from memory.
        CordovaHarness.setStatic(AuthManager.class.getName(), "instance", null);
        assertEquals("", AuthManager.getInstance(context).createAuthorizationHeaderValue());
        // A foreign-code logout sends nothing to the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void checkTransparencyStateAnswersTrue() throws Exception {
        PluginResult result = app.exec("SOAuthPlugin", "checkTransparencyState").next();

        assertEquals(OK, result.getStatus());
        assertEquals("true", result.getMessage());
    }

    @Test
    public void closeLoginViewFinishesAnOpenLoginActivity() throws Exception {
        authenticate();
        Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started).setup();

        // closeLoginView finishes the open LoginActivity; once destroy has cleared
        // LoginActivity.instance, the same action answers that no view is open.
        assertEquals("Webview is closed", app.exec("SOAuthPlugin", "closeLoginView").next().getStrMessage());
        assertTrue(login.get().isFinishing());

        login.destroy();
        assertNull(LoginActivity.instance);
        assertEquals("You try to close a Webview that is not opened",
                app.exec("SOAuthPlugin", "closeLoginView").next().getStrMessage());
    }
}
