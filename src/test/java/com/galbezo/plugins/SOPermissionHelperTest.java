/*
 * Checks what SOPermissionHelper does as the app starts: it opens the system prompt to exempt the
 * app from battery optimization and requests both storage permissions. When the exemption and the
 * permissions are already in place, it starts and requests nothing. Both states are set on
 * Robolectric shadows before CordovaHarness.start, because the checks run during startup.
 */
package com.galbezo.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import de.calmenix.smartliving.app.CordovaHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SOPermissionHelperTest {

    /**
     * assertArrayEquals compares position by position, so this order must match the order of the
     * request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void startPromptsForBatteryExemptionAndRequestsStorage() {
        CordovaHarness app = CordovaHarness.start();

        Intent prompt = null;
        // Drains every activity started at launch, since other intents may come before or after
        // the prompt; the last matching one is kept.
        for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction())) {
                prompt = started;
            }
        }
        assertNotNull("battery optimization prompt", prompt);
        // The prompt names this app through a package: URI.
        assertEquals("package:de.calmenix.smartliving.app", prompt.getDataString());
        assertArrayEquals(STORAGE, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void exemptAppWithStorageGrantedIsNotAskedAgain() {
        // Set before start, because the helper decides during startup.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("de.calmenix.smartliving.app", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);

        CordovaHarness app = CordovaHarness.start();

        // Both null: no activity was started and no permission was requested.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
    }
}
