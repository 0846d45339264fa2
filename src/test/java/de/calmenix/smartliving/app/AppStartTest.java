/*
 * Starts MainActivity through CordovaHarness and checks which plugins Cordova has created and
 * which it knows. Two are created during startup and SOHTTPPlugin only on first use, while all
 * eight names resolve to classes in com.galbezo.plugins. Created plugins are read from
 * PluginManager's private pluginMap by reflection, since getPlugin creates a plugin that does not
 * exist yet.
 */
package de.calmenix.smartliving.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final String[] PLUGINS = {"SOAuthPlugin", "SOGeofencePlugin", "SOHTTPPlugin",
            "SOLifecycleHelper", "SOLocationPermissionHelper", "SOLoggerPlugin",
            "SOPermissionHelper", "SOWebsocketPlugin"};

    @Test
    public void startsCordovaWithTheEightPluginsOfConfigXml() throws Exception {
        CordovaHarness app = CordovaHarness.start();
        PluginManager pluginManager = app.webView().getPluginManager();

        // Reading pluginMap directly shows only the plugins created so far; it must come before
        // the loop, whose getPlugin calls create every plugin.
        Field created = PluginManager.class.getDeclaredField("pluginMap");
        created.setAccessible(true);
        Map<?, ?> plugins = (Map<?, ?>) created.get(pluginManager);
        assertTrue("SOLifecycleHelper is created at start", plugins.get("SOLifecycleHelper") != null);
        assertTrue("SOPermissionHelper is created at start", plugins.get("SOPermissionHelper") != null);
        assertTrue("SOHTTPPlugin is created when first used", plugins.get("SOHTTPPlugin") == null);

        for (String name : PLUGINS) {
            // app.plugin fails when a name is not registered, so each name must map to a class of
            // the same name in com.galbezo.plugins.
            assertEquals("com.galbezo.plugins." + name, app.plugin(name).getClass().getName());
        }
    }
}
