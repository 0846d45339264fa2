/*
 * At plugin start-up, asks the user to exempt the app from battery optimization when it is not
 * already exempt. It then requests whichever external-storage read and write permissions are not
 * yet granted, all in one request under a fixed request code.
 */
package com.galbezo.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;

public class SOPermissionHelper extends CordovaPlugin {

    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static final int REQUEST_CODE = 39;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        checkBatteryOptimizations(this.cordova.getActivity());

        List<String> permissionList = new ArrayList<>();

        // check which permissions need to be requested
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!this.cordova.hasPermission(permission)) {
                permissionList.add(permission);
            }
        }

        // request missing permissions, if any
        if (permissionList.size() > 0) {
            // The array is sized to the list so toArray fills it in place; if only the read
            // permission is missing, it holds one entry.
            String[] requestArray = new String[permissionList.size()];
            this.cordova.requestPermissions(this, REQUEST_CODE, permissionList.toArray(requestArray));
        }
    }

    private void checkBatteryOptimizations(Context context) {
        // isIgnoringBatteryOptimizations exists only from API level 23, so older devices skip the
        // check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // Started from the activity passed in by pluginInitialize, so the intent needs no
                // new-task flag.
                context.startActivity(intent);
            }
        }
    }
}
