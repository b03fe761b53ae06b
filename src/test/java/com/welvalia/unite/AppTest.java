/*
 * Boots the app through MainActivity, checks that the plugin manager holds each of the five
 * plugins under its service name, and makes one call through the bridge.
 */
package com.welvalia.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsThroughMainActivityWithThePluginsOfConfigXml() throws Exception {
        AppStart.boot(null);
        // The plugin records its own instance when created, so assertSame proves the manager kept
        // that very object.
        UniteLogPlugin loadedAtStart = UniteLogPlugin.lastInstance.get();
        PluginManager plugins = AppStart.appView.getPluginManager();
        assertSame(loadedAtStart, plugins.getPlugin("UniteLogPlugin"));
        assertTrue(plugins.getPlugin("UniteFetchPlugin") instanceof UniteFetchPlugin);
        assertTrue(plugins.getPlugin("UniteGeoPlugin") instanceof UniteGeoPlugin);
        assertTrue(plugins.getPlugin("UniteNFCPlugin") instanceof UniteNFCPlugin);
        assertTrue(plugins.getPlugin("UniteNtfPlugin") instanceof UniteNtfPlugin);

        // No country is set on the device and newProcess cleared the cached codes, so both fields
        // answer empty.
        String call = AppStart.exec("UniteGeoPlugin", "getCountryInfo", "[]");
        assertEquals(Arrays.asList("S01 {\"cellCountry\":\"\",\"simCountry\":\"\"}"), AppStart.results(call));
    }
}
