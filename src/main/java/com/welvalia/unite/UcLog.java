/*
 * A static logging front end that, on its first init with a context, builds a chain of backends (a
 * simple one, then a disk one when one can be created) and sends every log call to the head of
 * that chain. Log calls do nothing while no chain exists. Crash-report texts and a crashed flag
 * are kept in one private SharedPreferences file. The texts are cached in static fields, and the
 * getters fall back to built-in defaults. Helpers turn app version, device fields and uptimes into
 * debug lines.
 */
package com.welvalia.unite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

public class UcLog
{
    private static final String KEY_TITLE    = "title";
    private static final String KEY_CRASHED  = "crashed";
    private static final String KEY_EMAIL    = "email";
    private static final String KEY_OOPS_TITLE = "oopstitle";
    private static final String KEY_OOPS_TEXT = "oopstext";
    private static final String KEY_OOPS_BUTTON_START = "oopsbuttonstart";
    private static final String KEY_OOPS_BUTTON_REPORT = "oopsbuttonreport";
    private static final String KEY_REPORT_FILE = "report_file";
    /**
     * Set by the first init that gets a non-null context; later calls return at once, so the chain
     * is built only once.
     */
    private static volatile boolean        initialized;
    /**
     * Head of the backend chain; null until init runs, and the log methods check it before each
     * call.
     */
    private static volatile UcLogBackend logger;
    /**
     * Stays null when tryCreate gives no disk backend; getDiskBackend then returns null.
     */
    private static volatile UcLogBackendDisk beDisk;

    /**
     * Taken when the class is initialized; uptimeOfLogger measures logger uptime from here.
     */
    private static final long creationTime  = System.currentTimeMillis();
    private static Context   appContext     = null;
    /**
     * A null field means the key is not stored, and the matching getter then returns its default.
     */
    private static String    cfgEmail, cfgTitle, cfgOopsTitle, cfgOopsText, cfgOopsButtonStartNormally, cfgOopsButtonReport;
    /**
     * Always returns null. appContext must be set before loadConfig, because loadConfig returns
     * early without it.
     */
    public static Object init(Context aContext, final String subdir)
    {
        if(aContext == null) return null;

        if(initialized) return null;
        initialized = true;

        appContext = aContext.getApplicationContext();
        loadConfig();
        // On the first run logger is still null, so attach returns the simple backend itself as
        // the new head.
        logger       = new UcLogBackendSimple().attach(logger);
        beDisk       = UcLogBackendDisk.tryCreate(aContext, subdir);
        // The disk backend is appended after the simple one, so it sees each message second.
        if(beDisk    != null) logger = beDisk.attach(logger);

        l("Logger", "Started");
        return null;
    }
    private static SharedPreferences getPref(Context aContext) { return aContext.getSharedPreferences("uclog.cfg", Context.MODE_PRIVATE); }

    /**
     * Returns false while no context is known; the flag is reset only when it was true and
     * andClear is set.
     */
    public static boolean hasCrashed(boolean andClear)
    {
        if(appContext == null) return false;

        SharedPreferences pref = getPref(appContext);
        boolean crashed = pref.getBoolean(KEY_CRASHED, false);
        if(crashed && andClear) pref.edit().putBoolean(KEY_CRASHED, false).commit();
        return crashed;
    }
    /**
     * Does nothing before a context is known; commit writes the flag before returning.
     */
    public static void markCrashed() { if(appContext != null) getPref(appContext).edit().putBoolean(KEY_CRASHED, true).commit(); }
    public static String getCfgEmail()        { return cfgEmail == null ? "" : cfgEmail; }
    public static String getCfgTitle()        { return cfgTitle == null ? "Diagnostic report" : cfgTitle; }
    public static String getCfgOopsTitle()    { return cfgOopsTitle == null ? "Whoops!" : cfgOopsTitle; }
    public static String getCfgOopsText()     { return cfgOopsText == null ? "The app seems to have crashed, how unseemly!\n\nWould you like to submit a report to our developers so that we may fix this problem?" : cfgOopsText; }
    public static String getCfgOopsButtonStartNormally() { return cfgOopsButtonStartNormally == null ? "Start normally" : cfgOopsButtonStartNormally; }
    public static String getCfgOopsButtonReport() { return cfgOopsButtonReport == null ? "Send report" : cfgOopsButtonReport; }

    /**
     * Keys that are not stored read as null, which leaves the getters on their defaults.
     */
    private static void loadConfig()
    {
        if(appContext==null) return;

        SharedPreferences pref = getPref(appContext);
        cfgEmail    = pref.getString(KEY_EMAIL, null);
        cfgTitle    = pref.getString(KEY_TITLE, null);
        cfgOopsTitle= pref.getString(KEY_OOPS_TITLE, null);
        cfgOopsText = pref.getString(KEY_OOPS_TEXT, null);
        cfgOopsButtonStartNormally = pref.getString(KEY_OOPS_BUTTON_START, null);
        cfgOopsButtonReport = pref.getString(KEY_OOPS_BUTTON_REPORT, null);
    }
    /**
     * Null-safe equality: two nulls match, but null and "" do not.
     */
    private static boolean unchanged(String a, String b) { return a == null && b == null || a != null && b != null && a.equals(b); }

    /**
     * Can run before init; the context given here is stored as is, not its application context. A
     * null argument removes that key, since putString with null acts as remove.
     */
    public static void configure(Context aContext, String email, String title, String oopsTitle, String oopsText, String startNormally, String sendReport)
    {
        if(appContext == null) appContext = aContext;
        if(appContext == null) return;

        // Reloads first, so the comparison uses stored values rather than stale cached ones.
        loadConfig();
        // Skips the write when every value matches what is stored. The cached fields are reloaded
        // after the write.
        if(unchanged(cfgEmail, email) && unchanged(cfgTitle, title) && unchanged(cfgOopsTitle, oopsTitle) && unchanged(cfgOopsText, oopsText) &&
           unchanged(cfgOopsButtonStartNormally, startNormally) && unchanged(cfgOopsButtonReport, sendReport)
             ) return;

        // All six keys go in one commit, so they are stored together.
        getPref(appContext).edit().putString(KEY_EMAIL, email).putString(KEY_TITLE, title).putString(KEY_OOPS_TITLE, oopsTitle).
                  putString(KEY_OOPS_TEXT, oopsText).putString(KEY_OOPS_BUTTON_START, startNormally).putString(KEY_OOPS_BUTTON_REPORT, sendReport).commit();
        loadConfig();
    }

    /**
     * Builds "key:value;" pairs, for example "m:<model>;r:<release>;" when skipExtra is true. Each
     * field has its own try, so one failing read does not drop the others.
     */
    public static String platform(boolean skipExtra)
    {
        StringBuilder buf = new StringBuilder();
        try { String model        = Build.MODEL;        buf.append("m:").append(model       ).append(';'); } catch(Exception ex) { }
        try { String release      = Build.VERSION.RELEASE; buf.append("r:").append(release   ).append(';'); } catch(Exception ex) { }
        if(!skipExtra)
        {
            try { String manufacturer = Build.MANUFACTURER;  buf.append("M:").append(manufacturer).append(';'); } catch(Exception ex) { }
            try { String brand        = Build.BRAND;         buf.append("B:").append(brand       ).append(';'); } catch(Exception ex) { }
            try { String id           = Build.ID;            buf.append("I:").append(id          ).append(';'); } catch(Exception ex) { }
            try { String device       = Build.DEVICE;        buf.append("d:").append(device      ).append(';'); } catch(Exception ex) { }
            try { String product      = Build.PRODUCT;       buf.append("p:").append(product     ).append(';'); } catch(Exception ex) { }
        }
        return buf.toString();
    }
    /**
     * Returns "name/code", for example "1.2/34"; a part that cannot be read is left empty, giving
     * "/" when the lookup throws.
     */
    public static String appVersionAndBuild(Context context)
    {
        String name = null, code = null;
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
            code = Integer.toString(info.versionCode);
        }
        catch(Exception aX) { }
        return (name == null ? "" : name) + "/" + (code == null ? "" : code);
    }
    /**
     * Logs both uptimes, the app version and the full platform string, all at debug level.
     */
    public static void dumpTechInfo(Context aContext)
    {
        uptimeOfLogger();
        d("SysInfo", "Version: " + UcLog.appVersionAndBuild(aContext));
        d("SysInfo", platform(false));
    }

    public static interface Backend
    {
        boolean setActive(boolean active);
        boolean canControl();
        boolean isActive();
        boolean prepareReport(Context aContext, PrepareReportCallback cb);
    }
    public static interface PrepareReportCallback
    {
        void onPrepareReportResults(Uri uri, String err);
    }
    /**
     * Null before init or when no disk backend could be created.
     */
    public static Backend getDiskBackend() { return beDisk; }
    public static boolean getDiskBackendActive() { Backend be = getDiskBackend(); return be == null ? false : be.isActive(); }

    public static void flush() { if(logger != null) logger.flush(); }
    public static void ex(Exception aX) { if(logger != null) logger.ex(aX); }

    public static void d(String tag, String msg) { if(logger != null) logger.d(tag, msg); }
    public static void l(String tag, String msg) { if(logger != null) logger.l(tag, msg); }
    public static void i(String tag, String msg) { if(logger != null) logger.i(tag, msg); }
    public static void w(String tag, String msg) { if(logger != null) logger.w(tag, msg); }
    public static void e(String tag, String msg) { if(logger != null) logger.e(tag, msg); }
    /**
     * Logs a warning under the tag "!CHECK!" only when cond is false.
     */
    public static void check(boolean cond, String msg) { if(!cond && logger != null) logger.w("!CHECK!", msg); }

    /**
     * Chooses the largest unit whose limit time does not pass. For example, 90000 ms is over
     * 60000, so it is shown in minutes: f = 1.5, logged as "~1.5m 90000". Exactly 60000 stays in
     * seconds as "~60.0s".
     */
    private static void logTime(long time, String title)
    {
        double f;
        String unit;
        if     (time <=      60L * 1000L) { unit = "s"; f = time / 1000.;                   }
        else if(time <=      60L * 60L * 1000L) { unit = "m"; f = time / (60.  * 1000.);         }
        else if(time <=      24L * 60L * 60L * 1000L) { unit = "h"; f = time / (60. * 60. * 1000.);  }
        else { unit = "d"; f = time / (24. * 60. * 60. * 1000.); }
        // Rounding f*100 and dividing by 100. keeps two decimals; the raw milliseconds follow for
        // precision.
        d("LOGGER", title+": ~" + Math.round(f * 100.) / 100. + unit + " " + time);
    }
    /**
     * Logger uptime uses wall-clock time since class load; system uptime uses elapsedRealtime,
     * which counts time since boot including sleep.
     */
    public static void uptimeOfLogger() { logTime(System.currentTimeMillis() - creationTime, "Logger uptime"); logTime(SystemClock.elapsedRealtime(), "System uptime"); }
}
