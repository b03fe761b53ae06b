/*
 * Schedules reminder notifications for today's timed calendar events, or passes each timer tick to
 * a Cordova page instead. onTime is the entry point. When a live plugin instance is held through
 * the static weak reference, report sends a numbered result to the page's kept callback, and
 * reportFinished expects that number back. Otherwise doNativeFetch does the work itself: it reads
 * a JSON config and the previous badge map from app storage, queries events between local midnight
 * and the next midnight, schedules a notification for each alert due within the next half hour,
 * and rewrites the badge map. The static counter and instance reference are shared between the
 * timer path and execute.
 */
package com.welvalia.unite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import nl.xservices.plugins.accessor.CalendarProviderAccessor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UniteFetchPlugin extends CordovaPlugin {
    private static final String TAG = UniteFetchPlugin.class.getSimpleName();

    /**
     * Sequence number of the last report; report increments it on the UI thread and reportFinished
     * compares against it, so the page must answer with the latest number.
     */
    private static int counter = 0;
    /**
     * Set in pluginInitialize and held weakly, so onTime can tell a live plugin from one that was
     * never set or has been reclaimed, and fall back to native processing in both cases.
     */
    private static WeakReference<UniteFetchPlugin> instance = null;

    /**
     * Kept callback registered by setCallback; report reuses it for every tick, which works only
     * because each result is sent with keepCallback.
     */
    private CallbackContext callback = null;

    /**
     * Preferences named after this class; configure stores the page's JSON under "cfg" here and
     * doNativeFetch reads its "title".
     */
    private static SharedPreferences getPref(Context ctx) {
        return ctx.getSharedPreferences(UniteFetchPlugin.class.getCanonicalName(), Context.MODE_PRIVATE);
    }

    /**
     * Appends a timestamped line to wusvc.txt in external storage, reopening the file in append
     * mode on each call; synchronized so concurrent callers don't interleave lines, and any I/O
     * error is only printed.
     */
    public static synchronized void log(String s) {
        try {
            String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "wusvc.txt";
            FileWriter fw = new FileWriter(filename, true);
            fw.write((new Date()).toString() + " " + s + "\n");
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built lazily on the first non-empty parse and reused by every later call.
     */
    private static DateFormat[] parsers = null;
    /**
     * Returns the first successful parse among the formats, or null for null or empty input or
     * when no format matches, because parse errors are swallowed.
     */
    private static Date parseDate(String dateStr){
        if(dateStr == null || dateStr.length() == 0){
            return null;
        }
        if(parsers == null){
            parsers = new DateFormat[] {
                new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US)
            };
        }
        // A failed parse falls through to the next format; with a single format, a mismatch ends
        // in null.
        for(int i = 0 ; i < parsers.length; i++){
            try {
                return parsers[i].parse(dateStr);
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * One reminder: iden is the calendar event id, badgeId the notification id, and start, end and
     * when (the alert time) are epoch milliseconds.
     */
    private static class Badge {
        public String iden;
        public int badgeId;
        public long start, end, when;
        public String title;
        public Badge linked;
    }

    /**
     * Joins each key and its value as "key: value" lines in the object's own key order, with no
     * trailing newline; an empty object gives an empty string.
     */
    private static String dumpJsonObject(JSONObject json){
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = json.keys();
        while(it.hasNext()){
            if(sb.length() > 0){
                sb.append("\n");
            }
            String k = it.next();
            sb.append(k + ": " + json.opt(k));
        }
        return sb.toString();
    }

    private static void saveBadges(Context ctx, ArrayList<Badge> result){
        JSONObject json = new JSONObject();
    }

    /**
     * Reads and writes whole text files under files/storage inside the app's private files
     * directory; both methods swallow I/O errors, so callers never see an exception.
     */
    public static class UniteFiles {
        /**
         * The name is appended unchecked, so it is relative to that folder, and writes fail unless
         * the folder already exists.
         */
        private static String buildPath(Context ctx, String filename){
            return ctx.getFilesDir().getAbsolutePath() + "/files/storage/" + filename;
        }
        /**
         * Replaces the whole content because append is false; on failure only a stack trace is
         * printed.
         */
        public static void writeFile(Context ctx, String filename, String content){
            try {
                FileWriter fw = new FileWriter(buildPath(ctx, filename), false);
                fw.write(content);
                fw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Rejoins lines with "\n", so line endings are normalised and a final newline is dropped;
         * returns null when the file can't be opened or read, and doNativeFetch treats that null
         * as a missing file.
         */
        public static String readFile(Context ctx, String filename){
            try {
                BufferedReader br = new BufferedReader(new FileReader(buildPath(ctx, filename)));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while((line = br.readLine()) != null){
                    if(sb.length() > 0){
                        sb.append("\n");
                    }
                    sb.append(line);
                }
                br.close();
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Uses the label resource when the manifest label is a resource id, otherwise the literal
     * label.
     */
    private static String getApplicationName(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : ctx.getString(stringId);
    }
    /**
     * 24-hour local time with an unpadded hour and a zero-padded minute, e.g. 9:05 or 14:30.
     */
    private static String formatTime(long time){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        return "" + h + ":" + (m > 9 ? "" : "0") + m;
    }
    /**
     * Gives e.g. "9:00 - 10:30" for the notification body.
     */
    private static String formatTimeInterval(long s, long e){
        return formatTime(s) + " - " + formatTime(e);
    }
    public static void doNativeFetch(Context ctx){
        try {
            long timeStamp = System.currentTimeMillis();
            // Clearing first makes each run rebuild the pending set from scratch; notifications
            // are dropped even when the run returns early below or an exception is caught.
            DelayedNotification.clearAllNotifications(ctx);
            String cfg = UniteFiles.readFile(ctx, "welvalia.config");
            JSONObject jsonCfg = (JSONObject)new JSONTokener(cfg).nextValue();
            // Lead time in milliseconds subtracted from each event start; values under 100,
            // including an absent key (0), disable reminders for this run.
            final long ALERT_TIME = jsonCfg.optLong("alertTime", 0);
            if(ALERT_TIME < 100){
                return;
            }
            String appTitle = getApplicationName(ctx);
            // The title stored by configure overrides the app label; a missing or unparsable
            // preference leaves the label in place.
            try {
                String cfgJsonString = getPref(ctx).getString("cfg", null);
                JSONObject cfgJson = (JSONObject)new JSONTokener(cfgJsonString).nextValue();
                appTitle = cfgJson.optString("title", appTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<Badge> all = new ArrayList<Badge>();
            HashMap<String,Integer> existingIds = new HashMap<String,Integer>();
            String strBadges = UniteFiles.readFile(ctx, "welvalia.badges");
            // Before the first run writes it there is no badges file, which counts as no badges.
            JSONObject jsonBadges = strBadges == null ? new JSONObject() : (JSONObject)new JSONTokener(strBadges).nextValue();
            // -2 means no "index" key was seen; that value and any negative stored index are both
            // raised to 0 below.
            int BADGE_ID_BASE = -2;
            Iterator<String> jsonBadgeKeys = jsonBadges.keys();
            while(jsonBadgeKeys.hasNext()){
                String jsonBadgeKey = jsonBadgeKeys.next();
                // "index" holds the last badge id handed out; every other key maps an event id to
                // a saved badge, whose badgeId is reused so the same event keeps the same
                // notification id across runs.
                if("index".equals(jsonBadgeKey)){
                    BADGE_ID_BASE = jsonBadges.optInt(jsonBadgeKey, -1);
                } else {
                    JSONObject jsonBadge = jsonBadges.optJSONObject(jsonBadgeKey);
                    Badge badge = new Badge();
                    badge.iden = jsonBadge.optString("id", null);
                    badge.badgeId = jsonBadge.optInt("badgeId", -1);
                    existingIds.put(badge.iden, badge.badgeId);
                    badge.start = jsonBadge.optLong("start", 0);
                    badge.end = jsonBadge.optLong("end", 0);
                    badge.when = jsonBadge.optLong("when", 0);
                    badge.title = jsonBadge.optString("title", "0x???");
                    all.add(badge);
                }
            }
            if(BADGE_ID_BASE < 0){
                BADGE_ID_BASE = 0;
            }
            // New ids count upward from the stored index, e.g. an index of 7 gives 8, 9 and so on
            // to events not seen before.
            int BADGE_ID = BADGE_ID_BASE;
            String strCfgCals = UniteFiles.readFile(ctx, "welvalia-calendars");
            // welvalia-calendars should contain "" or "5;6" where 5 - is calendar ids
            String calOk = null;
            if(strCfgCals != null && strCfgCals.length() > 0){
                calOk = ";" + strCfgCals + ";";
            }
            CalendarProviderAccessor cpa = new CalendarProviderAccessor(ctx);
            // The query window runs from local midnight today to local midnight tomorrow.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long dayStart = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            long dayEnd = calendar.getTimeInMillis();
            JSONArray res = cpa.findEvents(null, null, null, null, dayStart, dayEnd, null);
            ArrayList<Badge> result = new ArrayList<Badge>();
            if(res != null){
                for(int i = 0; i < res.length(); i++){
                    JSONObject jsonItem = res.getJSONObject(i);
                    // Events with no calendarId pass the filter even when a list is configured.
                    if(calOk != null){
                        String calendarId = jsonItem.optString("calendarId", null);
                        if(calendarId != null && calendarId.length() > 0){
                            if(calOk.indexOf(";" + calendarId + ";") < 0){
                                continue; // Filter out
                            }
                        }
                    }
                    // All-day events get no reminder.
                    boolean isallday = jsonItem.optBoolean("allday", false);
                    if(isallday){
                        continue;
                    }
                    Date start = parseDate(jsonItem.optString("startDate"));
                    Date end = parseDate(jsonItem.optString("endDate"));
                    Badge out = new Badge();
                    out.iden = jsonItem.optString("id");
                    {
                        // Reuse the id from the saved badges; otherwise take the next number,
                        // which is used up even if the alert turns out to fall outside the window.
                        Integer badgeId = existingIds.get(out.iden);
                        if(badgeId == null){
                            badgeId = ++BADGE_ID;
                        }
                        out.badgeId = badgeId;
                    }
                    out.start = start.getTime();
                    out.end = end.getTime();
                    // E.g. a 10:00 start with alertTime 900000 gives an alert at 9:45.
                    out.when = out.start - ALERT_TIME;
                    out.title = jsonItem.optString("title");

                    // Only alerts due between now and 30 minutes ahead (1,800,000 ms) are
                    // scheduled, so later events wait for a later run and past alerts are skipped;
                    // because everything was cleared above, each run schedules alerts that are
                    // still pending again.
                    if(timeStamp <= out.when && out.when <= timeStamp + 30 * 60 * 1000){
                        String msgBody = formatTimeInterval(out.start, out.end) + "\n" + out.title;
                        JSONObject jn = new JSONObject();
                        // The badge id doubles as the notification id, so reruns for the same
                        // event reuse the same slot.
                        jn.put("id", out.badgeId);
                        jn.put("title", appTitle);
                        jn.put("text", msgBody);
                        jn.put("bigtext", msgBody);
                        jn.put("color", 0x41C0);
                        jn.put("icon", "1");
                        DelayedNotification.schedule(ctx, out.badgeId, out.when, jn);

                        result.add(out);
                    }
                }
                // Only badges scheduled in this run are saved, so events outside the window drop
                // out of the file; index keeps the highest id issued, including ids given to
                // unscheduled events.
                JSONObject jobj = new JSONObject();
                jobj.put("index", BADGE_ID);
                for(Badge b: result){
                    JSONObject badge = new JSONObject();
                    badge.put("id", b.iden);
                    badge.put("badgeId", b.badgeId);
                    badge.put("start", b.start);
                    badge.put("end", b.end);
                    badge.put("when", b.when);
                    badge.put("title", b.title);
                    jobj.put(b.iden, badge);
                }
                // Runs only when the accessor returned a result, so after a null result the
                // previous badge file stays.
                UniteFiles.writeFile(ctx, "welvalia.badges", jobj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A never-set and a cleared weak reference both lead to doNativeFetch; with a live plugin the
     * tick goes to JavaScript and no native work is done.
     */
    public static void onTime(Context ctx){
        WeakReference<UniteFetchPlugin> ref = instance;
        if(ref == null){
            log("fetch/onTime No instance, using native processing");
            doNativeFetch(ctx);
        } else {
            UniteFetchPlugin that = ref.get();
            if(that == null){
                log("fetch/onTime Empty instance, using native processing");
                doNativeFetch(ctx);
            } else {
                log("fetch/onTime Cordova processing");
                that.report();
            }
        }
    }

    /**
     * Null until Cordova has supplied its interface.
     */
    private Activity activity(){
        if(this.cordova == null){
            return null;
        }
        return this.cordova.getActivity();
    }

    /**
     * Drops the tick with only a warning when no callback is kept, the callback has finished, or
     * there is no Activity; otherwise the counter is bumped and sent on the UI thread.
     */
    private void report(){
        final CallbackContext cb = callback;
        if(cb == null || cb.isFinished()){
            Log.w(TAG, "report() No callback");
            return;
        }
        Activity act = activity();
        if(act == null){
            Log.w(TAG, "report() No Activity");
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The number sent equals the value reportFinished compares against until the next
                // report.
                int c = ++counter;
                Log.w(TAG, "report() runNo " + c);
                PluginResult pr = new PluginResult(PluginResult.Status.OK, c);
                // Keeping the callback lets every later report reuse the same JavaScript callback.
                pr.setKeepCallback(true);
                cb.sendPluginResult(pr);
            }
        });
    }

    @Override
    protected void pluginInitialize() {
        Log.i(TAG, "pluginInitialize()");
        super.pluginInitialize();
        // Registers this instance for onTime before asking WakeupService to schedule with the
        // current Activity.
        instance = new WeakReference<UniteFetchPlugin>(this);
        WakeupService.schedule(activity());
    }

    /**
     * @param action "reportFinished","setCallback","configure"
     * @param args JSONArray with report number
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        // Returning false for an unknown action or a mismatched reportFinished makes Cordova
        // report an invalid action; the other branches return true.
        Log.i(TAG, "execute(): " + action);
        if("reportFinished".equals(action)){
            int reportNumber = 0;
            // A missing or non-numeric argument counts as 0, which matches only before any report
            // has been sent.
            if(args != null && args.length() > 0){
                reportNumber = args.optInt(0, 0);
            }
            if(reportNumber != counter){
                Log.e(TAG, "Invalid sequence, expected " + counter + ", got " + reportNumber);
                return false;
            }
        } else if("setCallback".equals(action)){
            // Replaces any earlier callback; the new one receives all later reports.
            this.callback = callback;
        } else if("configure".equals(action)){
            JSONObject jsonCfg = null;
            if(args != null && args.length() > 0){
                jsonCfg = args.optJSONObject(0);
            }
            if(jsonCfg != null){
                // Stores the page config for doNativeFetch's title lookup; commit writes
                // synchronously.
                SharedPreferences pref = getPref(activity());
                pref.edit().putString("cfg", jsonCfg.toString()).commit();
            }
        } else {
            Log.e(TAG, "Invalid action: " + action);
            return false;
        }
        return true;
    }
}
