/*
 * Checks getCountryInfo: codes come upper-cased, the network's as cellCountry and the SIM's as
 * simCountry, and empty readings keep the last known codes; an unknown action fails.
 */
package com.welvalia.unite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class GeoPluginTest {

    @Test
    public void countryInfoIsUpperCaseAndKeepsTheLastKnownCountries() throws Exception {
        AppStart.boot(null);
        ShadowTelephonyManager device = shadowOf((TelephonyManager) AppStart.activity.getSystemService(Context.TELEPHONY_SERVICE));
        device.setSimCountryIso("se");
        device.setNetworkCountryIso("no");
        String answer = "S01 {\"cellCountry\":\"NO\",\"simCountry\":\"SE\"}";
        assertEquals(Arrays.asList(answer), AppStart.results(AppStart.exec("UniteGeoPlugin", "getCountryInfo", "[]")));

        // With both readings now empty the answer repeats the earlier one, so the plugin serves
        // its cached codes instead of blanks.
        device.setSimCountryIso("");
        device.setNetworkCountryIso("");
        assertEquals(Arrays.asList(answer), AppStart.results(AppStart.exec("UniteGeoPlugin", "getCountryInfo", "[]")));

        // getCity is no action of this plugin, so the call fails with status 7.
        assertEquals(Arrays.asList("F07 sInvalid action"), AppStart.results(AppStart.exec("UniteGeoPlugin", "getCity", "[]")));
    }
}
