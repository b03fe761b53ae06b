package com.welvalia.unite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CalendarContract;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import devicecalendar.CalendarStandInProvider;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: boots MainActivity under Robolectric, sends one plugin call through Cordova's bridge as
 * cordova.js does, and prints what comes back. Run it as the README says; the tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static ActivityController<MainActivity> app;
    static MainActivity activity;
    static CordovaWebView appView;
    private static CordovaBridge bridge;
    private static int secret;
    private static int callbacks;
    private static final Map<String, List<String>> results = new HashMap<String, List<String>>();

    @Test
    public void start() throws Exception {
        boot(null);
        String callbackId = exec(System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"));
        Thread.sleep(500);
        for (String result : results(callbackId)) {
            System.out.println(result);
        }
    }

    /**
     * Starts the app, with the given launch intent or the launcher's, and opens the bridge. As Android would, the
     * device's calendar answers and binding NotificationSatelliteService connects to it.
     */
    static MainActivity boot(Intent intent) throws Exception {
        newProcess();
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, NotificationSatelliteService.class),
                Robolectric.setupService(NotificationSatelliteService.class).onBind(null));
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = app.get();
        appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
        results.clear();
        return activity;
    }

    /** The static state that a new process of the app starts from, as the classes declare it. */
    static void newProcess() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        reset(WakeupService.class, "prepared", false, "scheduled", false, "nextRun", 0L);
        reset(UniteFetchPlugin.class, "counter", 0, "instance", null);
        reset(UniteNtfPlugin.class, "initialized", false, "callback", null);
        reset(UniteLogPlugin.class, "TAG", "LOGGER", "lastInstance", null);
        reset(UcLog.class, "initialized", false, "logger", null, "beDisk", null, "appContext", null);
        reset(UncaughtExHandler.class, "globalSet", false);
        reset(UniteGeoPlugin.class, "homeCountryCodeCache", "", "currentCountryCodeCache", "");
    }

    private static void reset(Class<?> owner, Object... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            field(owner, (String) namesAndValues[i]).set(null, namesAndValues[i + 1]);
        }
    }

    /** Calls service.action with the JSON args; returns the call's callback id. */
    static String exec(String service, String action, String args) throws Exception {
        String callbackId = service + (++callbacks);
        collect(bridge.jsExec(secret, service, action, callbackId, args));
        return callbackId;
    }

    /** The results sent to a callback since the last look, each as "S|F, keep 0|1, status, payload": "S01 {...}". */
    static List<String> results(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        collect(bridge.jsRetrieveJsMessages(secret, false));
        List<String> list = results.remove(callbackId);
        return list == null ? new ArrayList<String>() : list;
    }

    /** Runs the main thread's work until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The ids that DelayedNotification keeps, in its order. */
    static List<Integer> delayedIds() {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences(DelayedNotification.class.getCanonicalName(), 0);
        List<Integer> ids = new ArrayList<Integer>();
        for (int ix = 0; ix < pref.getInt("count", 0); ix++) ids.add(pref.getInt("id" + ix, 0));
        return ids;
    }

    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Decodes the queue's "<length> <message>" run; a message is "S01 <callbackId> <payload>". */
    private static void collect(String encoded) {
        for (int at = 0; encoded != null && at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String[] message = encoded.substring(space + 1, end).split(" ", 3);
            results.computeIfAbsent(message[1], k -> new ArrayList<String>()).add(message[0] + " " + message[2]);
            at = end;
        }
    }
}
