package de.calmenix.smartliving.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.galbezo.http.HTTPDispatcher;
import com.galbezo.http.HTTPMethod;
import com.galbezo.http.SOHTTPRequest;
import com.galbezo.util.SONativeCallbackSimple;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Android does and runs plugin actions as the front end does: the plugin
 * from Cordova's PluginManager, execute(action, args, callbackContext), and the PluginResults that
 * Cordova would hand to JavaScript.
 */
public final class CordovaHarness {

    /** Singletons that keep their first context for the whole process, reset between tests. */
    private static final String[][] SINGLETONS = {
            {"com.galbezo.auth.AuthManager", "instance"},
            {"com.galbezo.http.HTTPDispatcher", "INSTANCE"},
            {"com.galbezo.util.LogUtil", "logger"},
            {"com.galbezo.auth.LoginActivity", "instance"},
            {"com.galbezo.geofence_http.SOGeofenceHTTPService", "INSTANCE"},
            {"de.calmenix.smartliving.frontend.logging.LogFileManager", "instance"},
            {"de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin", "instance"},
            {"de.calmenix.smartliving.frontend.geofence.api.GeofenceEventListenerRegistry", "instance"},
    };

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private CordovaHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A fresh process: singletons reset, the device keystore in place, MainActivity started. */
    public static CordovaHarness start() {
        resetProcess();
        return new CordovaHarness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public static void resetProcess() {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        for (String[] singleton : SINGLETONS) {
            setStatic(singleton[0], singleton[1], null);
        }
        ((Map<?, ?>) getStatic("com.google.android.gms.location.GeofencingClient", "REGISTERED")).clear();
        ((Map<?, ?>) getStatic("com.google.android.gms.location.FusedLocationProviderClient", "UPDATES")).clear();
        com.galbezo.lifecycle.SOLifecycle.getInstance().setLifecycleListener(null);
    }

    public CordovaPlugin plugin(String service) {
        CordovaPlugin plugin = webView().getPluginManager().getPlugin(service);
        assertNotNull(service + " is not registered", plugin);
        return plugin;
    }

    /** Cordova's web view, which holds the PluginManager. */
    public CordovaWebView webView() {
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the action with args as JavaScript passes them; null becomes JSON null. */
    public Call exec(String service, String action, Object... args) throws Exception {
        JSONArray json = new JSONArray();
        for (Object arg : args) {
            json.put(arg == null ? JSONObject.NULL : arg);
        }
        Call call = newCall();
        call.returned = plugin(service).execute(action, json, call);
        return call;
    }

    /** A callback of Cordova's, as a plugin gets it. */
    public Call newCall() {
        return new Call(webView());
    }

    /** An authorized GET as SOGeofenceHTTPService sends it, answered to a Cordova callback. */
    public Call authorizedGet(String url) {
        Call call = newCall();
        HTTPDispatcher.getInstance(activity.getApplicationContext()).dispatchRequest(
                SOHTTPRequest.createBuilder(url, HTTPMethod.GET, true)
                        .setSoNativeCallback(new SONativeCallbackSimple(call)).build(), false);
        return call;
    }

    /** The OAuth server's answer with new tokens, refresh token "refresh-2". */
    public static MockResponse tokens(String accessToken) throws JSONException {
        return new MockResponse().setBody(new JSONObject().put("access_token", accessToken)
                .put("refresh_token", "refresh-2").put("expires_in", 3600).toString());
    }

    /** Lets the main looper run what other threads posted to it. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The results of one call, in the order Cordova would hand them to JavaScript. */
    public static final class Call extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        public boolean returned;

        Call(CordovaWebView webView) {
            super("callback-" + System.nanoTime(), webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (this) {
                if (!isFinished()) {
                    results.add(pluginResult);
                }
            }
            super.sendPluginResult(pluginResult);
        }

        /** The next result, waiting up to ten seconds while the main looper runs. */
        public PluginResult next() throws InterruptedException {
            PluginResult result = nextWithin(10000);
            assertNotNull("no plugin result arrived", result);
            return result;
        }

        public PluginResult nextWithin(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                idleMain();
                PluginResult result = results.poll(20, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            } while (System.currentTimeMillis() < end);
            return null;
        }
    }

    public static Object getStatic(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
