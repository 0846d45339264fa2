/*
 * Lets JavaScript ask for location permissions and check whether they are granted. Both actions
 * work from getRequiredPermissions, which adds background location to fine and coarse location
 * from Android 10 (Q) on, and both answer at once with a success or error message.
 */
package com.galbezo.plugins;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SOLocationPermissionHelper extends CordovaPlugin {

    public static final int REQUEST_CODE = 39;
    public static final String[] FOREGROUND_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    public static final String[] BACKGROUND_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private static final int ERROR_SO_LOCATION_PERMISSION_PLUGIN_BLOCKED = -101;

    private static final String REQUEST_LOCATION_PERMISSION = "requestLocationPermission";
    private static final String GET_LOCATION_PERMISSION_STATUS = "getLocationPermissionStatus";

    private CallbackContext tempCallbackContext;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        switch (action) {
            case REQUEST_LOCATION_PERMISSION:
                requestLocationPermission(callbackContext);
                return true;
            case GET_LOCATION_PERMISSION_STATUS:
                getLocationPermissionStatus(callbackContext);
                return true;
            default:
                break;
        }
        return false;
    }

    public void requestLocationPermission(CallbackContext callbackContext){
        //get all permissions which are required
        List<String> permissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            // Request the permission if it has not been granted.
            if (!cordova.hasPermission(permission)) {
                permissions.add(permission);
            }
        }

        // From Android 11 (R) on, a request that holds background location together with
        // foreground location is ignored. Background location is then asked for on its own, in a
        // later request once foreground location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Collections.disjoint(permissions, Arrays.asList(FOREGROUND_PERMISSIONS))) {
            // For example, on Android 11 with nothing granted, the list holds fine, coarse and
            // background. Background is dropped, and fine and coarse are requested; once both are
            // granted, a later call requests only background.
            permissions.removeAll(Arrays.asList(BACKGROUND_PERMISSIONS));
        }

        // Success means a request was started, not that anything was granted, and the user's
        // answer is not reported on this callback. When nothing is left to ask for, the reply is
        // an error.
        if (permissions.size() > 0) {
            String[] permissionString = new String[permissions.size()];
            cordova.requestPermissions(this, REQUEST_CODE, permissions.toArray(permissionString));
            callbackContext.success("Permission requested");
        }
        else {
            callbackContext.error("Permission already granted");
        }
    }

    public void getLocationPermissionStatus(CallbackContext callbackContext){
        //get the status of every required permission
        boolean permissionGranted = true;
        for (String permission : getRequiredPermissions()) {
            // Every required permission must be granted. hasPermission comes first in the
            // expression, so each permission is checked even after one has failed. On Android 10
            // and above, a missing background permission alone gives the error.
            permissionGranted = cordova.hasPermission(permission) && permissionGranted;
        }

        if(permissionGranted){
            callbackContext.success("getLocationPermissionStatus Permission granted");
        }
        else {
            callbackContext.error("getLocationPermissionStatus Permission not granted");
        }
    }

    private String[] getRequiredPermissions() {
        //get all permissions which are required based on android version
        String[] permissions = FOREGROUND_PERMISSIONS.clone();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the result has three entries, with the foreground permissions first and
            // then background. Below Q it is a copy of the two foreground permissions, so callers
            // never receive the shared array itself.
            permissions = new String[FOREGROUND_PERMISSIONS.length + BACKGROUND_PERMISSIONS.length];
            System.arraycopy(FOREGROUND_PERMISSIONS, 0, permissions, 0, FOREGROUND_PERMISSIONS.length);
            System.arraycopy(BACKGROUND_PERMISSIONS, 0, permissions, FOREGROUND_PERMISSIONS.length, BACKGROUND_PERMISSIONS.length);
        }

        return permissions;
    }
}
