/*
 * Exposes one Cordova action, getCountryInfo, which answers with the upper-case ISO country codes
 * of the current mobile network (cellCountry) and of the SIM (simCountry). Each lookup remembers
 * its last non-empty answer in a static field. It returns that cached value when the telephony
 * service is missing, gives an empty value or throws, so a code seen once in the process survives
 * later failures; before any success the result is an empty string.
 */
package com.welvalia.unite;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniteGeoPlugin extends CordovaPlugin {
    private static final String TAG = UniteGeoPlugin.class.getSimpleName();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.i(TAG, "initialize()");
        super.initialize(cordova, webView);
    }

    @Override
    protected void pluginInitialize() {
        Log.i(TAG, "pluginInitialize()");
        super.pluginInitialize();
    }

    private static String homeCountryCodeCache = "";
    private static String getHomeCountryCode(Context ctx){
        try {
            TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                String country = tm.getSimCountryIso();
                if(country != null && country.length() > 0){
                    // Locale.US keeps the upper-casing independent of the device locale, so a
                    // Turkish locale cannot turn "i" into a dotted capital.
                    country = country.toUpperCase(Locale.US);
                    homeCountryCodeCache = country;
                    return country;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getHomeCountryCode", e);
        }
        return homeCountryCodeCache;
    }
    private static String currentCountryCodeCache = "";
    private static String getCurrentCountryCode(Context ctx){
        try {
            TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                String country = tm.getNetworkCountryIso();
                if(country != null && country.length() > 0){
                    country = country.toUpperCase(Locale.US);
                    currentCountryCodeCache = country;
                    return country;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentCountryCode", e);
        }
        return currentCountryCodeCache;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "execute()");
        boolean handled = true;
        // Reads both codes on the calling thread and returns them in one success result.
        if("getCountryInfo".equals(action)) {
            Activity ctx = this.cordova.getActivity();
            JSONObject obj = new JSONObject();
            obj.put("cellCountry", getCurrentCountryCode(ctx));
            obj.put("simCountry", getHomeCountryCode(ctx));
            callbackContext.success(obj);
        } else {
            Log.e(TAG, "Invalid action: " + action);
            // Returning false lets Cordova report the unknown action; the callback is not called
            // here.
            handled = false;
        }
        return handled;
    }
}
