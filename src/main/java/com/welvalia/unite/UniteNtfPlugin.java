/*
 * Posts, hides and reports local notifications for the JavaScript side. showNotification runs on
 * the Cordova thread pool and binds NotificationSatelliteService. Once that service connects, it
 * starts the service and builds the notification, or hands it to DelayedNotification when the time
 * is still in the future. Each notification carries a launch intent tagged with its id and a
 * delete intent that broadcasts ACTION_CANCEL. Clicks come back through onNewIntent and dismissals
 * through BroadcastReceiverLocal, which the first execute call registers. Both report events
 * through the static callback stored by setCallback. The flags, the callback and the channel are
 * static, so all plugin instances in the process share them.
 */
package com.welvalia.unite;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniteNtfPlugin extends CordovaPlugin {

    private static final String TAG = UniteNtfPlugin.class.getSimpleName();

    /**
     * Carries the caller's "extra" string through both pending intents, so click and cancel events
     * can return it under the "extra" key.
     */
    private static final String EXTRA_USER = "UNITE.CDV.PLG.USER";
    private static final String CORDOVA_NTF_USERDATA = "extra";

    /**
     * An intent that holds this extra is treated as a notification click.
     */
    private static final String
            EXTRA_NTF_ID = "UNITE.CDV.PLG.NTF_ID";

    private static final String
            CORDOVA_CALLBACKPARAM_NTF_ID = "ntfId";

    private static final String
            CORDOVA_CALLBACKPARAM_EVENT = "event";

    private static final String
            CORDOVA_EVENT_CLICK = "ntf.click";

    private static final String
            CORDOVA_EVENT_CANCEL = "ntf.cancel";

    private static final String FAKE_DATA_SCHEME = "ntfhndluniq";
    private static final String ACTION_CANCEL = UniteNtfPlugin.class.getCanonicalName() + ".NTF_CANCEL";

    /**
     * Static, so the receiver is registered once per process and not once per plugin instance.
     */
    private static boolean initialized = false;
    /**
     * Static so the static receiver class can reach it. Events are dropped while it is null.
     */
    public static CallbackContext callback = null;

    /**
     * Turns a click intent into {"event":"ntf.click","ntfId":id} plus "extra" when present. Clicks
     * that arrive before setCallback are dropped.
     */
    private void processIntent(Intent intent) {
        if (callback == null)
            return;

        try {
            if (intent.hasExtra(EXTRA_NTF_ID)) {
                int ntfId = intent.getIntExtra(EXTRA_NTF_ID, 0);
                Log.i(TAG, "Notification click: " + ntfId);

                JSONObject result = new JSONObject();
                result.put(CORDOVA_CALLBACKPARAM_EVENT, CORDOVA_EVENT_CLICK);
                result.put(CORDOVA_CALLBACKPARAM_NTF_ID, ntfId);

                String userData = intent.getStringExtra(EXTRA_USER);
                if (userData != null)
                    result.put(CORDOVA_NTF_USERDATA, userData);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);
            }

        } catch (Exception e) {
            Log.e(TAG, "processIntent() exception", e);
        }
    }

    /**
     * The receiver is registered on the application context, with a filter on both the cancel
     * action and the custom scheme.
     */
    private void init() {
        Log.i(TAG, "init()");
        // Dismissals arrive as ACTION_CANCEL broadcasts whose data carries FAKE_DATA_SCHEME.
        IntentFilter filter = new IntentFilter(ACTION_CANCEL);
        filter.addDataScheme(FAKE_DATA_SCHEME);
        cordova.getActivity().getApplicationContext().registerReceiver(new BroadcastReceiverLocal(), filter);
    }

    /**
     * REORDER_TO_FRONT together with SINGLE_TOP brings an existing activity forward instead of
     * stacking a new one.
     */
    private void launchApp() {
        Context app = cordova.getActivity().getApplicationContext();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(i);
    }

    /**
     * Clears both posted notifications and those held by DelayedNotification.
     */
    private void clearAllNotifications() {
        Activity activity = cordova.getActivity();

        NotificationManager notificationManager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
        DelayedNotification.clearAllNotifications(activity);
    }

    /**
     * Id 0 is ignored, matching showNotificationInt, which never posts an id of 0.
     */
    private void hideNotification(int ntfId) {

        if (ntfId == 0)
            return;

        Activity activity = cordova.getActivity();

        NotificationManager notificationManager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(ntfId);
        DelayedNotification.hideNotification(activity, ntfId);
    }

    /**
     * Looks up the generated drawable resource class by reflection and returns the int value of
     * the first candidate field found. If no candidate exists, it logs every field name and
     * returns 0. A missing class also gives 0.
     */
    private static int tryIcons(String resourceClassName, String[] candidates) {

        Class resourceClass = null;
        try {
            resourceClass = Class.forName(resourceClassName);
        } catch (Exception e) {
            // ignored
        }

        if (resourceClass != null) {
            for (int i = 0; i < candidates.length; i++) {
                try {
                    // The fields of the resource class are static, so the object passed to get()
                    // is ignored.
                    Integer id = (Integer) resourceClass.getDeclaredField(candidates[i]).get(Integer.class);
                    if (id != null)
                        return id;
                } catch (Exception e) {
                }
            }

            try {
                Field[] fields = resourceClass.getDeclaredFields();
                Log.i(TAG, "Resource dump for " + resourceClassName);

                for (int i = 0; i < fields.length; i++) {
                    String typeName = fields[i].getType().getCanonicalName();
                    String fieldName = fields[i].getName();
                    Log.i(TAG, "[" + typeName + "] " + fieldName);
                }
            } catch (Exception e) {
            }
        }

        return 0;
    }

    private ServiceConnection connection;

    /**
     * context is the activity passed in from execute.
     */
    private void showNotification(final JSONObject params, final Context context) {

        // The notification is posted only from onServiceConnected, after
        // NotificationSatelliteService is started, so it never appears if the bind never connects.
        // connection is replaced on every call and unbound once the started service runs.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                NotificationSatelliteService.ServiceBinder binder = (NotificationSatelliteService.ServiceBinder) service;
                // Starting the service through the binder makes it a started service, so it keeps
                // running after the unbind below.
                binder.service.startService(new Intent(context, NotificationSatelliteService.class));

                // running is false, so a "when" in the future is scheduled instead of posted.
                showNotificationInt(params, context, cordova.getActivity(), false);
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent service = new Intent(context, NotificationSatelliteService.class);
        context.bindService(service, connection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Every notification uses this single channel. mChannel is created once per process, on API 26
     * and above.
     */
    private static final String channelId = "Main";
    private static NotificationChannel mChannel = null;

    /**
     * Reads the keys id, when, title, text, persist, color, bigtext, icon and extra. With running
     * true, the time check is skipped and the notification is posted now even if "when" is later.
     */
    public static void showNotificationInt(JSONObject params, final Context context, Activity activity, boolean running) {

        final int ntfId = params.optInt("id", 0);

        if (ntfId == 0)
            return;

        final long when = params.optLong("when", 0);

        // For example, a "when" of now plus 60000 ms with running false goes to
        // DelayedNotification.schedule and returns without posting.
        if (when != 0 && !running && when > System.currentTimeMillis()) {
            // not ready to be shown
            DelayedNotification.schedule(context, ntfId, when, params);
            return;
        }

        String contentTitle = params.optString("title", "ContentTitle");
        String contentText = params.optString("text", "ContentText");
        // persist defaults to true only for id 1. An ongoing notification is also not
        // auto-cancelled.
        final boolean onGoing = params.optBoolean("persist", ntfId == 1);
        // Null when the key is absent, so an explicit color of 0 stays distinct from having no
        // color.
        final Integer color = params.has("color") ? params.optInt("color", 0) : null;

        String bigText = params.optString("bigtext", null);
        // With the default "1", the resource looked up is "stabar1".
        String iconName = params.optString("icon", "1");
        final String userData = params.optString("extra", null);

        int smallIcon = 0;
        Log.i(TAG, "iconId " + smallIcon);

        // attempt to get default icon first
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Searches the app package's own R$drawable class for "stabar" followed by the icon
            // name.
            smallIcon = tryIcons(pi.packageName + ".R$drawable", new String[]{
                    "stabar" + iconName
            });

            Log.i(TAG, "Tried to get default icon: " + smallIcon);
        } catch (Exception e) {
            Log.e(TAG, "showNotification() exception", e);
        }

        // no icon was set, using some fake
        if (smallIcon == 0) {
            // System drawable used when no app resource matched, so setSmallIcon never gets 0.
            smallIcon = android.R.drawable.screen_background_dark_transparent;
            Log.i(TAG, "Fake small icon set");
        }

        final NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
                .setDefaults(0)
                .setAutoCancel(!onGoing)
                .setOngoing(onGoing)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(smallIcon)
                .setWhen(System.currentTimeMillis());

        if (bigText != null) {
            b.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(bigText));
        }

        // Overrides the display time set in the builder with the requested time.
        if (when != 0) {
            b.setWhen(when);
        }

        if (color != null) {
            // Keeps the RGB bits and forces full alpha. For example, 0x123456 becomes 0xFF123456.
            b.setColor((0xFF << 24) | (color & 0xFFFFFF));
        } else {
            // Default color when the params have no "color" key.
            b.setColor(0xFFF57F21);
        }

        Intent i = new Intent(ACTION_CANCEL);
        i.setData(Uri.withAppendedPath(Uri.parse(FAKE_DATA_SCHEME + "://uniq/id/"), String.valueOf(ntfId)));
        i.putExtra(EXTRA_NTF_ID, ntfId);

        if (userData != null)
            i.putExtra(EXTRA_USER, userData);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent for the same id,
        // so the latest userData wins.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setDeleteIntent(pi);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setData(Uri.withAppendedPath(Uri.parse(FAKE_DATA_SCHEME + "://uniq/id/"), String.valueOf(ntfId)));
        // SINGLE_TOP delivers the intent to a running activity through onNewIntent, which is how
        // clicks reach processIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_NTF_ID, ntfId);

        if (userData != null)
            intent.putExtra(EXTRA_USER, userData);

        // register event
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(contentIntent);

        // On API 26 and above a notification posted to a channel that does not exist is not shown,
        // so the channel is created before the first notify.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (mChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription(channelId);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.BLUE);
                    mChannel.enableVibration(true);
                    nm.createNotificationChannel(mChannel);
                }

                nm.notify(ntfId, b.build());
            }
        };

        // With an activity, the post runs on the UI thread. Without one, it runs on the calling
        // thread.
        if (activity != null) {
            activity.runOnUiThread(r);

        } else {
            r.run();
        }
    }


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

    /**
     * Launch intents from notification clicks reach a running activity here. Exceptions are logged
     * so that super.onNewIntent still runs.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent()");
        try {
            processIntent(intent);
        } catch (Exception e) {
            Log.e(TAG, "onNewIntent()", e);
        }
        super.onNewIntent(intent);
    }

    /**
     * The first call of any action registers the cancel receiver. Except for an invalid action, no
     * branch sends a result to cb, and setCallback only stores it for later events.
     */
    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext cb) throws JSONException {
        Log.i(TAG, "execute()");

        if (!initialized) {
            initialized = true;
            init();
        }

        if ("showNotification".equals(action)) {
            // A missing first argument throws JSONException out of execute before anything is
            // queued.
            final JSONObject params = args.getJSONObject(0);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    showNotification(params, cordova.getActivity());
                }
            });

        } else if ("hideNotification".equals(action)) {
            // A missing or non-numeric argument yields 0, which hideNotification ignores.
            int ntfId = args != null && args.length() > 0 ? args.optInt(0, 0) : 0;
            hideNotification(ntfId);

        } else if ("hideAllNotifications".equals(action)) {
            clearAllNotifications();

        } else if ("setCallback".equals(action)) {
            callback = cb;

        } else {
            Log.e(TAG, "Invalid action: " + action);
            return false;
        }

        return true;
    }


    /**
     * Static nested, so it holds no plugin instance and reads the static callback. It emits
     * {"event":"ntf.cancel","ntfId":id} plus "extra" when present.
     */
    private static class BroadcastReceiverLocal extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback == null)
                return;

            try {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    int ntfId = intent.getIntExtra(EXTRA_NTF_ID, 0);
                    Log.i(TAG, "Notification CANCEL: " + ntfId);

                    JSONObject result = new JSONObject();
                    result.put(CORDOVA_CALLBACKPARAM_EVENT, CORDOVA_EVENT_CANCEL);
                    result.put(CORDOVA_CALLBACKPARAM_NTF_ID, ntfId);

                    String userData = intent.getStringExtra(EXTRA_USER);
                    if (userData != null)
                        result.put(CORDOVA_NTF_USERDATA, userData);

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                    pluginResult.setKeepCallback(true);
                    callback.sendPluginResult(pluginResult);
                }

                else {
                    Log.i(TAG, "Unknown broadcast action: " + intent.getAction());
                }

            } catch (Exception e) {
                Log.e(TAG, "onReceive() exception", e);
            }
        }
    }
}
