/*
 * Tests the background fetch: the repeating wakeup alarm set at app start or on BOOT_COMPLETED,
 * its throttled hand-off to the JavaScript callback, and the native path that reads the stored
 * config and calendar list, turns today's near events into delayed notifications with badge ids,
 * and posts one when its alarm fires. Files are written to storage and events into the calendar
 * provider before each fetch.
 */
package com.welvalia.unite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract.Events;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class FetchPluginTest {
    private static final long MINUTE = 60 * 1000;
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ShadowAlarmManager alarms;

    /** Local time is made noon-ish, so that every event of a test falls on today. */
    @Before
    public void setUp() {
        // The offset is 12 minus the current UTC hour: at 20:xx UTC it is GMT-08:00, at 03:xx UTC
        // GMT+09:00, so local time is always 12:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - Instant.now().atZone(ZoneOffset.UTC).getHour())));
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void restoreZone() {
        // The default zone is JVM-wide, so it is put back to keep later tests on their own zone.
        TimeZone.setDefault(zone);
    }

    /**
     * Returns null when no alarm targets WakeupService, so callers then fail with a
     * NullPointerException rather than an assertion message.
     */
    private ScheduledAlarm wakeup() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(WakeupService.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private void assertWakeupScheduled() {
        ScheduledAlarm alarm = wakeup();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(15 * MINUTE, alarm.interval);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, WakeupService.class)));
    }

    private void storage(String name, String content) throws Exception {
        File dir = new File(app.getFilesDir(), "files/storage");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, name))) {
            writer.write(content);
        }
    }

    private String event(int calendar, String title, long start, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, start + 30 * MINUTE);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        // The new row's id, the last URI segment, is the key that badges() entries use.
        return app.getContentResolver().insert(Events.CONTENT_URI, values).getLastPathSegment();
    }

    private JSONObject badges() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "files/storage/welvalia.badges").toPath())));
    }

    @Test
    public void startSchedulesTheWakeupAndEnablesTheBootReceiver() throws Exception {
        AppStart.boot(null);
        assertWakeupScheduled();
    }

    @Test
    public void bootCompletedSchedulesTheWakeup() throws Exception {
        // Fresh static state with no activity, so only the broadcast can have scheduled the alarm.
        AppStart.newProcess();
        new WakeupService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertWakeupScheduled();
    }

    @Test
    public void wakeupReachesTheLivePluginAtMostOnceInTwoMinutes() throws Exception {
        AppStart.boot(null);
        String callback = AppStart.exec("UniteFetchPlugin", "setCallback", "[]");
        // The second send falls inside the two-minute window, so one result arrives: kept
        // callback, status 1, the number 1.
        wakeup().operation.send();
        wakeup().operation.send();
        assertEquals(Arrays.asList("S11 n1"), AppStart.results(callback));
        // Advancing the main looper's clock past two minutes reopens the window; the next wakeup
        // counts as n2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).plusSeconds(1));
        wakeup().operation.send();
        assertEquals(Arrays.asList("S11 n2"), AppStart.results(callback));

        // Finishing run 2 sends nothing back, while finishing run 1 afterwards fails with status
        // 7.
        assertEquals(Arrays.asList(), AppStart.results(AppStart.exec("UniteFetchPlugin", "reportFinished", "[2]")));
        assertEquals(Arrays.asList("F07 sInvalid action"), AppStart.results(AppStart.exec("UniteFetchPlugin", "reportFinished", "[1]")));
    }

    @Test
    public void nativeFetchRemindsOfTodaysEventsDueInHalfAnHour() throws Exception {
        AppStart.boot(null);
        // newProcess then clears the static fields, so the "Team" title must outlive them.
        AppStart.exec("UniteFetchPlugin", "configure", "[{\"title\":\"Team\"}]");
        AppStart.newProcess();
        // alertTime 600000 ms is ten minutes; only calendars 5 and 6 are read.
        storage("welvalia.config", "{\"alertTime\":600000}");
        storage("welvalia-calendars", "5;6");
        long now = System.currentTimeMillis();
        // Ten minutes plus three seconds ahead puts the alert moment three seconds from now.
        long start = now + 10 * MINUTE + 3000;
        String standup = event(5, "Standup", start, false);
        // This and the next two events are left out below: an unlisted calendar, an all-day event,
        // and one 31 minutes after start.
        event(15, "Other calendar", start, false);
        event(6, "Holiday", start, true);
        event(6, "Past the half hour", start + 31 * MINUTE, false);
        String review = event(6, "Review", start + 20 * MINUTE, false);

        wakeup().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 3), AppStart.delayedIds());
        assertEquals(3, badges().getInt("index"));
        assertEquals(1, badges().getJSONObject(standup).getInt("badgeId"));
        assertEquals(3, badges().getJSONObject(review).getInt("badgeId"));

        // A second fetch adds only the new event: Standup keeps badge 1 and is not scheduled
        // again, and Planning takes 5, so ids step by two.
        String planning = event(5, "Planning", start + 5 * MINUTE, false);
        UniteFetchPlugin.doNativeFetch(app);
        assertEquals(Arrays.asList(1, 3, 5), AppStart.delayedIds());
        assertEquals(1, badges().getJSONObject(standup).getInt("badgeId"));
        assertEquals(5, badges().getJSONObject(planning).getInt("badgeId"));

        // Sleeps until start minus alertTime, when the delayed notification's alarm is due.
        Thread.sleep(Math.max(0, start - 10 * MINUTE - System.currentTimeMillis()));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        SimpleDateFormat time = new SimpleDateFormat("H:mm");
        // Formatted in the noon-ish default zone, for instance "12:23 - 12:53\nStandup".
        String text = time.format(new Date(start)) + " - " + time.format(new Date(start + 30 * MINUTE)) + "\nStandup";
        assertEquals("Team", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void alertTimeUnder100MillisLeavesNothingPending() throws Exception {
        AppStart.newProcess();
        storage("welvalia.config", "{\"alertTime\":99}");
        // With alertTime 99 ms, a fetch clears even an entry already scheduled a minute ahead.
        DelayedNotification.schedule(app, 9, System.currentTimeMillis() + MINUTE, new JSONObject("{\"id\":9}"));
        UniteFetchPlugin.doNativeFetch(app);
        assertEquals(Arrays.asList(), AppStart.delayedIds());
    }
}
