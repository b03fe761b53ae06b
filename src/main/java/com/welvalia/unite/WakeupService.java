/*
 * Drives periodic wake-ups. schedule sets an inexact repeating RTC_WAKEUP alarm every 15 minutes
 * aimed at this receiver, and enables the component so boot broadcasts can reach it. On boot the
 * receiver calls schedule again, and every other broadcast counts as an alarm. An alarm calls
 * UniteFetchPlugin.onTime at most once per 2 minutes of elapsed realtime. Static flags limit
 * scheduling and enabling to once per process.
 */
package com.welvalia.unite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.Calendar;

public class WakeupService extends BroadcastReceiver {

    private static final String TAG = WakeupService.class.getSimpleName();
    /**
     * Static flags are reset when the process dies, so a later boot broadcast can schedule again.
     */
    private static boolean prepared = false;
    private static boolean scheduled = false;

    private static void log(String s) {
        UniteFetchPlugin.log(s);
    }

    /**
     * Enables this receiver at runtime. DONT_KILL_APP keeps the change from stopping the app.
     */
    private static void prepareOnBootReceiver(Context context) {
        if (prepared)
            return;

        prepared = true;

        log("prepare OnBoot");

        ComponentName receiver = new ComponentName(context, WakeupService.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static final long RUN_EVERY_MILLISEC = 15 * 60 * 1000; // 15 min

    public static void schedule(Context context) {

        if (scheduled)
            return;

        scheduled = true;

        log("schedule");

        Calendar cal = Calendar.getInstance();
        // The first alarm is due 15 minutes after now, and later ones repeat at that interval.
        cal.setTimeInMillis(System.currentTimeMillis() + RUN_EVERY_MILLISEC);

        // Create an Intent to broadcast to this receiver
        Intent notificationReceiverIntent = new Intent(context, WakeupService.class);

        // Create an PendingIntent that holds the NotificationReceiverIntent
        PendingIntent notificationReceiverPendingIntent = PendingIntent.getBroadcast(
                context, 0, notificationReceiverIntent, 0);

        // Get an instance of the Alarm Manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Setting Alarm
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),
                RUN_EVERY_MILLISEC,
                notificationReceiverPendingIntent);

        // Runs after the alarm is set, so even the first schedule call leaves the receiver enabled
        // for boot.
        prepareOnBootReceiver(context);
    }

    private static final long IGNORE_OTHER_ALARMS_MILLISEC = 2 * 60 * 1000; // 2 min
    /**
     * Elapsed-realtime deadline that must pass before the next report. 0 means no report has been
     * made yet.
     */
    private static long nextRun = 0;

    private static void reportOnTime(Context context) {
        // For example, an alarm at elapsed 1,000,000 ms reports and sets nextRun to 1,120,000. An
        // alarm at 1,100,000 is then ignored, and one at 1,130,000 reports. Elapsed realtime is
        // not affected by changes to the wall clock.
        if (nextRun == 0 || SystemClock.elapsedRealtime() > nextRun) {
            nextRun = SystemClock.elapsedRealtime() + IGNORE_OTHER_ALARMS_MILLISEC;
            UniteFetchPlugin.onTime(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            log("On boot");
            schedule(context);
        }
        else {
            log("Alarm");
            reportOnTime(context);
        }
    }
}
