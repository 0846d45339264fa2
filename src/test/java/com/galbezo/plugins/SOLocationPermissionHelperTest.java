/*
 * Checks how SOLocationPermissionHelper asks for location permissions in stages and reports
 * whether they are granted. Robolectric shadows grant permissions to the application and read back
 * the last permission request the activity made. Each test starts a fresh app through
 * CordovaHarness.start.
 */
package com.galbezo.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import de.calmenix.smartliving.app.CordovaHarness;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOLocationPermissionHelperTest {

    /**
     * Index 0 is fine, 1 coarse and 2 background location, the indexes the tests use below.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private CordovaHarness app;

    @Before
    public void setUp() {
        app = CordovaHarness.start();
    }

    @Test
    public void requestAsksForTheMissingPermissionsAndStatusReportsThem() throws Exception {
        // With only coarse granted, fine location is the one missing foreground permission, so the
        // request asks for it alone.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        PluginResult requested = app.exec("SOLocationPermissionHelper", "requestLocationPermission").next();

        assertEquals(PluginResult.Status.OK.ordinal(), requested.getStatus());
        assertEquals("Permission requested", requested.getStrMessage());
        assertArrayEquals(new String[]{LOCATION[0]}, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        // With fine and background still missing, the status call reports not granted, though with
        // OK status not checked here.
        assertEquals("getLocationPermissionStatus Permission not granted",
                app.exec("SOLocationPermissionHelper", "getLocationPermissionStatus").next().getStrMessage());

        // background location is asked for on its own once foreground location is granted
        shadowOf(app.activity.getApplication()).grantPermissions(LOCATION[0]);
        // Once fine and coarse are granted, the next request asks for background location only.
        app.exec("SOLocationPermissionHelper", "requestLocationPermission").next();
        assertArrayEquals(new String[]{LOCATION[2]}, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withAllGrantedRequestRefusesAndStatusAnswersGranted() throws Exception {
        // With all three granted, request answers ERROR "Permission already granted" while status
        // answers OK.
        shadowOf(app.activity.getApplication()).grantPermissions(LOCATION);

        PluginResult refused = app.exec("SOLocationPermissionHelper", "requestLocationPermission").next();
        PluginResult status = app.exec("SOLocationPermissionHelper", "getLocationPermissionStatus").next();

        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("Permission already granted", refused.getStrMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), status.getStatus());
        assertEquals("getLocationPermissionStatus Permission granted", status.getStrMessage());
    }
}
