/*
 * Bridges a JavaScript logging API to UcLog, covering configuration, log lines, flushing, a
 * deliberate crash and emailed log reports. doConfigure saves the reporting settings and an app
 * name. init reads that name back from private preferences, and only when one is stored does it
 * start UcLog, install the uncaught exception handler and set initialized. Until then, every other
 * action fails with "Not initialized", so a configure must have succeeded in this or an earlier
 * session. doReport asks the disk backend to prepare a report and pass the result to
 * onPrepareReportResults, which on success hands the file to an email chooser.
 */
package com.welvalia.unite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniteLogPlugin extends CordovaPlugin implements UcLog.PrepareReportCallback {

    /**
     * Static and replaced by the configured app name in init, so later log lines from every
     * instance use that name as their tag.
     */
    private static String TAG = "LOGGER";
    private static final String KEY_APPNAME = "appname";

    /**
     * Makes init run its setup at most once per instance.
     */
    private boolean initialized = false;

    private static SharedPreferences getPref(Context ctx) {
        return ctx.getSharedPreferences("logplugin.cfg", Context.MODE_PRIVATE);
    }

    /**
     * Public weak handle to the newest instance, set in pluginInitialize.
     */
    public static WeakReference<UniteLogPlugin> lastInstance = null;

    private void init(){
        if (initialized) {
            return;
        }
        Activity act = cordova.getActivity();
        SharedPreferences pref = getPref(act);
        String appName = pref.getString(KEY_APPNAME, null);
        // Without a stored name, init returns with initialized still false, so a later doConfigure
        // retries.
        if(appName == null || appName.length() == 0){
            return;
        }
        TAG = appName;

        UcLog.init(act, appName);
        UncaughtExHandler.setGlobal(act, appName);
        UcLog.dumpTechInfo(act);
        initialized = true;

        // When UcLog reports that a crash was recorded, the report screen opens right away.
        if (UcLog.hasCrashed(true)) {
            Intent intent = new Intent(act, ScrReport.class);
            act.startActivity(intent);
        }
    }

    /**
     * The app name comes from "reportFile". It and "email" are required, so if either is empty
     * nothing is saved and init stays inactive; the other texts are passed on even when null.
     */
    private void saveConfig(JSONObject cfg){
        String appName = cfg.optString("reportFile", null);
        String supportEmail = cfg.optString("email", null);
        String reportTitle = cfg.optString("title", null);
        String oopsTitle = cfg.optString("oopsTitle", null);
        String oopsText = cfg.optString("oopsText", null);
        String oopsButtonStartNormally = cfg.optString("oopsButtonStartNormally", null);
        String oopsButtonReport = cfg.optString("oopsButtonReport", null);
        if(appName == null || appName.length() == 0){
            Log.e(TAG, "No app name");
            return;
        }
        if(supportEmail == null || supportEmail.length() == 0){
            Log.e(TAG, "No support email");
            return;
        }
        Activity act = cordova.getActivity();
        SharedPreferences pref = getPref(act);
        // Only the name is persisted here; the other settings go to UcLog.configure.
        pref.edit().putString(KEY_APPNAME, appName).commit();

        UcLog.configure(act, supportEmail, reportTitle, oopsTitle, oopsText, oopsButtonStartNormally, oopsButtonReport);
    }

    @Override
    protected void pluginInitialize() {
        Log.i(TAG, "pluginInitialize");
        lastInstance = new WeakReference<UniteLogPlugin>(this);
        init();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every path sends exactly one success or error and returns true, so Cordova never reports
        // an unknown action, and unknown actions after init simply succeed.
        try {
            JSONObject jsonArg = null;
            if (args != null && args.length() > 0) {
                jsonArg = args.optJSONObject(0);
            }
            // Allowed before initialization because it is what makes init succeed; a missing
            // argument object still answers success.
            if ("doConfigure".equals(action)) {
                if (jsonArg != null) {
                    saveConfig(jsonArg);
                    init();
                }
            } else if (!initialized) {
                Log.w(TAG, "Not initialized");
                callbackContext.error("Not initialized");
                return true;
            } else if ("doLog".equals(action)) {
                if (jsonArg != null) {
                    String text = jsonArg.optString("text", null);
                    if (text != null && text.length() > 0) {
                        UcLog.l(TAG, text);
                    }
                }
            } else if("doCrash".equals(action)) {
                // Flushing first keeps buffered lines. Throwing on a new thread means the catch
                // below cannot intercept it, so the exception reaches the uncaught handler.
                UcLog.flush();
                new Thread(){
                    @Override
                    public void run() {
                        throw new RuntimeException("Crash");
                    }
                }.start();
            } else if("doFlush".equals(action)) {
                UcLog.flush();
            } else if("doReport".equals(action)) {
                doReport();
            }
        } catch (Exception e) {
            Log.e(TAG, action, e);
            callbackContext.error(e.toString());
            return true;
        }
        callbackContext.success();
        return true;
    }

    /**
     * Dumps tech info and flushes so the report holds the latest lines; with no disk backend
     * nothing happens and no callback follows.
     */
    public void doReport() {
        UcLog.l(TAG + ":PLG", "Preparing report...");
        UcLog.dumpTechInfo(cordova.getActivity());
        UcLog.flush();
        UcLog.Backend backend = UcLog.getDiskBackend();
        if (backend != null) {
            backend.prepareReport(cordova.getActivity(), this);
        }
    }

    @Override
    public void onPrepareReportResults(Uri uriToReport, String errorMessage) {
        // A null or empty message means the report is ready; otherwise nothing is sent.
        if (errorMessage == null || errorMessage.length() <= 0) {
            sendReport(uriToReport);
        } else {
            if (UcLogBackendDisk.ERR_CANNOT_COMPRESS.equals(errorMessage)) {
            } else if (UcLogBackendDisk.ERR_NO_LOGS.equals(errorMessage)) {
            }
        }
    }
    /**
     * Sends the report Uri as EXTRA_STREAM with a read grant so the receiving app can open it; the
     * recipient is added only when an email is configured.
     */
    protected void sendReport(Uri uriToReport) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        String[] tos = null;
        String cfgEmail = UcLog.getCfgEmail();
        if (cfgEmail != null && cfgEmail.length() > 0) {
            tos = new String[]{cfgEmail};
            intent.putExtra(Intent.EXTRA_EMAIL, tos);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uriToReport);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Calendar cal = Calendar.getInstance();
        // Configured title followed by local time as Y-M-D h-m-s with unpadded fields;
        // Calendar.MONTH counts from 0, hence the +1.
        String subject = UcLog.getCfgTitle() + ' ' + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + ' ' + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Intent i = Intent.createChooser(intent, UcLog.getCfgTitle());
        // setFlags replaces any earlier flags on the chooser; NEW_TASK starts it as a new task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(i);
    }

}
