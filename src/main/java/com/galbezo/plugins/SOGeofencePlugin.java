/*
 * Exposes geofence setup, add, remove, list and clear to JavaScript, one call at a time. execute
 * stores the caller's CallbackContext in tempCallbackContext and hands the work to GeofenceAdmin,
 * passing this plugin as the GeofenceAdminCallback, so the later onSuccess or onError answers the
 * stored call and clears it. A call that arrives while another is pending is refused with
 * ERROR_SO_GEOFENCE_PLUGIN_BLOCKED, and the JavaScript side can retry it. pluginInitialize must
 * run before execute, because it sets the activity, context and GeofenceAdmin that the actions
 * use.
 */
package com.galbezo.plugins;

import android.app.Activity;
import android.content.Context;

import com.galbezo.geofence_http.SOGeofenceEventListener;
import com.galbezo.geofence_http.SOGeofenceHTTPService;
import com.galbezo.util.LogUtil;

import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdmin;
import de.calmenix.smartliving.frontend.geofence.api.GeofenceAdminCallback;
import de.calmenix.smartliving.frontend.geofence.api.GeofenceEventListenerRegistry;
import de.calmenix.smartliving.frontend.geofence.model.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin to make the Geofence API accessible in javascript.
 */
public class SOGeofencePlugin extends CordovaPlugin implements GeofenceAdminCallback {

    private static final String TAG = "SOGeofencePlugin";
    /**
     * Sent as the error value to a call that is refused because another call is pending.
     */
    private static final int ERROR_SO_GEOFENCE_PLUGIN_BLOCKED = -100;
    private static final String CLEAR_GEOFENCES_KEY = "clearGeofences";
    private static final String ADD_GEOFENCES_KEY = "addGeofence";
    private static final String REMOVE_GEOFENCE_KEY = "removeGeofence";
    private static final String GET_GEOFENCES_KEY = "getGeofences";
    private static final String SETUP_GEOFENCE_KEY = "setupGeofencing";

    private Context context;
    private Activity activity;
    private GeofenceAdmin geofenceAdmin;
    /**
     * Holds the one pending call. When it is non-null, execute rejects every new call. It is
     * cleared after onSuccess, onError or getGeofences has answered, or when Cordova answers a
     * call that fails on its arguments or names an unknown action.
     */
    private CallbackContext tempCallbackContext;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        activity = cordova.getActivity();
        context = cordova.getActivity().getApplicationContext();
        // GeofenceAdmin is obtained with the activity, while the HTTP service and the listener
        // registry get the application context.
        geofenceAdmin = GeofenceAdmin.getInstance(activity);

        // Geofence events are sent when the plugin starts, independent of any JavaScript call.
        SOGeofenceHTTPService.getInstance(context).sendAllGeofenceEvents();

        // The listener class is registered, not an instance of it.
        GeofenceEventListenerRegistry.getInstance(context).addListenerType(SOGeofenceEventListener.class);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // in case of multiple plugin calls, just send an error - js side should
        // recall when this error is returned
        if (this.tempCallbackContext != null) {
            // The refused call gets its error here; the pending call and tempCallbackContext stay
            // as they are.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ERROR_SO_GEOFENCE_PLUGIN_BLOCKED));
            return false;
        }

        // save callback => wait until it is called by another thread on success
        // or fail
        this.tempCallbackContext = callbackContext;

        try {
            switch (action) {
                case SETUP_GEOFENCE_KEY: {
                    // Each action returns true at once. The stored callback is answered later by
                    // onSuccess or onError, or at once for getGeofences and for removing an
                    // unknown id.
                    setupGeofences(args);
                    return true;
                }
                case ADD_GEOFENCES_KEY: {
                    addGeofence(args);
                    return true;
                }
                case REMOVE_GEOFENCE_KEY: {
                    removeGeofence(args);
                    return true;
                }
                case GET_GEOFENCES_KEY: {
                    getGeofences();
                    return true;
                }
                case CLEAR_GEOFENCES_KEY: {
                    clearGeofences();
                    return true;
                }
            }
        } catch (JSONException e) {
            // Cordova answers a call that fails on its arguments, so nothing stays pending.
            this.tempCallbackContext = null;
            throw e;
        }
        // Cordova answers an unknown action with INVALID_ACTION, so nothing stays pending.
        this.tempCallbackContext = null;
        return false;
    }

    //*************************************************************************************************
    //******************************************* EXECUTE *********************************************
    //*************************************************************************************************

    private void setupGeofences(JSONArray args) throws JSONException {
        // #################################################
        //						.setupGeofencing
        // #################################################

        final String endpoint = args.getString(0);
        final String deviceUid = args.getString(1);
        final JSONArray geofencesJSONArray = args.getJSONArray(2);

        // The endpoint and device UID are saved before the old geofences are cleared, so they stay
        // stored even if clearing or adding fails.
        SOGeofenceHTTPService.setGeofenceEndpoint(activity, endpoint);
        SOGeofenceHTTPService.setDeviceUID(activity, deviceUid);

        // Setup replaces the whole set: new geofences are added only from this clear's onSuccess,
        // so they are not mixed with the old ones.
        geofenceAdmin.clearGeofences(new GeofenceAdminCallback() {
            @Override
            public void onSuccess() {
                List<Geofence> geofences = new ArrayList<>();

                // Each entry needs uid, label, lat, lng and radius. radius is read as a double and
                // narrowed to float, so 150.5 stays 150.5 while a value with more digits loses
                // precision.
                for (int i = 0; i < geofencesJSONArray.length(); i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) geofencesJSONArray.get(i);
                        String uid = jsonObject.getString("uid");
                        String label = jsonObject.getString("label");
                        double lat = jsonObject.getDouble("lat");
                        double lng = jsonObject.getDouble("lng");
                        float radius = (float) jsonObject.getDouble("radius");
                        Geofence geofence = new Geofence(uid, label, lat, lng, radius);
                        geofences.add(geofence);
                    } catch (JSONException e) {
                        // One bad entry fails the whole setup, so no later result answers
                        // another call.
                        onError(e);
                        return;
                    }
                }
                // The plugin itself is the callback for this add, so its onSuccess or onError
                // answers the pending setupGeofencing call.
                geofenceAdmin.addGeofences(geofences, SOGeofencePlugin.this);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.getLogger(context).writeLog(TAG, "Could not setup Geofences!" + e);
                // The error is logged here and again in the plugin's onError, which answers the
                // pending call and clears it.
                SOGeofencePlugin.this.onError(e);
            }
        });
    }

    private void addGeofence(JSONArray args) throws JSONException {
        // #################################################
        //				.addGeofence
        // #################################################

        String fenceUid = args.getString(0);
        String label = args.getString(1);
        double lat = args.getDouble(2);
        double lng = args.getDouble(3);
        // Arguments are read by position: 0 uid, 1 label, 2 lat, 3 lng and 4 radius. A bad
        // argument throws JSONException, and execute then clears the pending call before
        // rethrowing.
        float radius = (float) args.getDouble(4);

        Geofence geofence = new Geofence(fenceUid, label, lat, lng, radius);
        List<Geofence> geofenceList = new ArrayList<>();
        geofenceList.add(geofence);

        // A one-element list is used because GeofenceAdmin adds geofences in lists.
        geofenceAdmin.addGeofences(geofenceList, this);
    }

    private void removeGeofence(JSONArray args) throws JSONException {
        // #################################################
        //						.removeGeofence
        // #################################################

        String fenceUid = args.getString(0);
        // Removal is requested only for an id the admin already knows. An unknown id is skipped,
        // and the call is still answered, so the pending callback is cleared.
        Geofence geofence = geofenceAdmin.getGeofenceById(fenceUid);
        if (geofence != null) {
            List<String> geofencesId = new ArrayList<>();
            geofencesId.add(fenceUid);

            // For a known id, the answer comes from this plugin's onSuccess or onError once the
            // removal finishes.
            geofenceAdmin.removeGeofences(geofencesId, this);
        } else {
            onSuccess();
        }
    }

    private void getGeofences() throws JSONException {
        // #################################################
        //						.getGeofences
        // #################################################

        List<Geofence> result = geofenceAdmin.getGeofences();

        JSONArray array = new JSONArray();
        for (Geofence geofence : result) {
            JSONObject object = new JSONObject();
            object.put("uid", geofence.getId());
            object.put("label", geofence.getLabel());
            object.put("lat", geofence.getLat());
            object.put("lng", geofence.getLng());
            // radius is written to the JSON as a double, matching the radius field that
            // setupGeofencing reads.
            object.put("radius", (double) geofence.getRadius());
            array.put(object);
        }

        // getGeofences answers at once from the admin's current list; an empty list is sent as an
        // empty JSON array.
        if (this.tempCallbackContext != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK, array);
            this.tempCallbackContext.sendPluginResult(r);
            this.tempCallbackContext = null;
        }
    }

    private void clearGeofences() {
        // #################################################
        //						.clearGeofences
        // #################################################

        geofenceAdmin.clearGeofences(this);
    }

    //*************************************************************************************************
    //***************************************** LISTENER **********************************************
    //*************************************************************************************************

    @Override
    public void onSuccess() {
        // Both listeners check for a pending call, so a result that arrives with nothing pending
        // is dropped. Both clear the field after sending, so the next execute is accepted.
        if (this.tempCallbackContext != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK);
            this.tempCallbackContext.sendPluginResult(r);
            this.tempCallbackContext = null;
        }
    }

    @Override
    public void onError(Exception e) {
        LogUtil.getLogger(context).writeLog(TAG, "Error while executing GeofencePlugin!" + e);
        if (this.tempCallbackContext != null) {
            // The error result carries the exception's toString.
            PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.toString());
            this.tempCallbackContext.sendPluginResult(r);
            this.tempCallbackContext = null;
        }
    }
}
