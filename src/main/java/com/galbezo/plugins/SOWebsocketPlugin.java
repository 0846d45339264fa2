package com.galbezo.plugins;

import android.content.Context;

import com.galbezo.lifecycle.SOLifecycle;
import com.galbezo.lifecycle.SOLifecycleCallback;
import com.galbezo.lifecycle.SOLifecycleEnum;
import com.galbezo.util.LogUtil;
import com.galbezo.util.SONativeCallback;
import com.galbezo.websockets.SONativeWebsocket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class handles the native websocket connection on Android.
 */
public class SOWebsocketPlugin extends CordovaPlugin implements SOLifecycleCallback {
    private static final String TAG = "SOWebsocketPlugin";
    private static final String ACTION_CLOSE_CONNECTION = "closeConnection";
    private static final String ACTION_OPEN_WEBSOCKET = "openWebSocket";
    private static final String ACTION_SEND_MESSAGE = "sendMessage";

    private SONativeWebsocket soNativeWebsocket;
    private Context context;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        context = this.cordova.getActivity().getApplicationContext();

        soNativeWebsocket = new SONativeWebsocket(context);
        // Registers this plugin for lifecycle events, so the socket is closed on pause and
        // recreated on resume.
        SOLifecycle.getInstance().setLifecycleListener(this);
    }

    /**
     * Handles the websocket actions sent from JS.
     *
     * @param action          the action sent from JS
     * @param args            the args sent from JS
     * @param callbackContext the callback context
     * @return false, if handling the action failed.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            switch (action) {
                case ACTION_OPEN_WEBSOCKET:
                    // create connection
                    final String url = args.getString(0);
                    final JSONArray protocols = args.getJSONArray(1);
                    // Index 3 is never read here; the authentication flag is taken from index 4.
                    final int pingInterval = !args.isNull(2) ? args.getInt(2) : 0;
                    final boolean useAuthenticationToken = !args.isNull(4) ? args.getBoolean(4) : false;

                    this.soNativeWebsocket.createWebSocket(
                            new SONativeCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                                    // Keeping the callback lets the single JS callback from
                                    // openWebSocket receive every later message and error of the
                                    // connection. Without it, Cordova would drop the callback
                                    // after the first result.
                                    result.setKeepCallback(true);
                                    callbackContext.sendPluginResult(result);
                                }

                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                                    result.setKeepCallback(true);
                                    callbackContext.sendPluginResult(result);
                                }

                                @Override
                                public void onError(String error) {
                                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
                                    result.setKeepCallback(true);
                                    callbackContext.sendPluginResult(result);
                                }

                                @Override
                                public void onError(JSONObject jsonError) {
                                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, jsonError);
                                    result.setKeepCallback(true);
                                    callbackContext.sendPluginResult(result);
                                }
                            }, url, protocols, pingInterval, useAuthenticationToken);
                    break;
                case ACTION_SEND_MESSAGE:
                    final String message = args.getString(0);
                    // send message through websocket
                    soNativeWebsocket.send(message);
                    break;
                case ACTION_CLOSE_CONNECTION:
                    // close connection
                    soNativeWebsocket.closeConnection(false);
                    break;
            }
            // Any action that gets through the switch without an exception returns true, including
            // names that match no case.
            return true;
        } catch (Exception error) {
            LogUtil.getLogger(context).writeLog(TAG, "execute: " + error.getMessage());
            // The error result carries no message; the details go only to the native log. The
            // method then returns false.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
        return false;
    }

    /**
     * When app comes into Foreground or background, this method is called and now we can perform the
     * needed action like close the connection if app is in background or open the connection if app
     * comes into foreground.
     *
     * @param lifecycle new lifecycle event
     */
    @Override
    public void onLifecycleChange(SOLifecycleEnum lifecycle) {
        switch (lifecycle) {
            case PAUSE:
                soNativeWebsocket.closeConnection(false);
                break;
            case RESUME:
                // Uses the no-argument overload, so no JS callback or connection arguments are
                // passed here.
                soNativeWebsocket.createWebSocket();
                break;
            default:
                break;
        }
    }


}
