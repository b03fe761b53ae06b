/*
 * Robolectric tests that drive the notification plugin through AppStart.exec, passing each call's
 * arguments as a JSON array string. They then check what reached the shadow notification and alarm
 * managers and the ids that AppStart.delayedIds reports as still waiting. Notifications with a
 * future "when" are held as delayed entries behind an alarm until it fires. The helpers show,
 * shown and delay wrap the exec call, the wait for a posted notification and the wait for a new
 * delayed entry.
 */
package com.welvalia.unite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NtfPluginTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    /**
     * Runs before each test, so every test reads fresh shadows of the application's notification
     * and alarm services after AppStart.boot.
     */
    @Before
    public void boot() throws Exception {
        AppStart.boot(null);
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void show(String params) throws Exception {
        // The params are one JSON object wrapped into an array, so {"id":3} is sent as [{"id":3}].
        AppStart.exec("UniteNtfPlugin", "showNotification", "[" + params + "]");
    }

    private Notification shown(int id) throws Exception {
        // Polls until the shadow manager holds a notification under this id, so the assertions
        // never read a notification that is not posted yet.
        AppStart.waitFor(() -> notifications.getNotification(id) != null);
        return notifications.getNotification(id);
    }

    private void delay(int id, long inMillis) throws Exception {
        // The count is read before the call, so the wait ends only once this call has added a
        // delayed entry; for example delay(9, 1500) sets "when" to now plus 1500 ms.
        int before = AppStart.delayedIds().size();
        show("{\"id\":" + id + ",\"title\":\"Later\",\"when\":" + (System.currentTimeMillis() + inMillis) + "}");
        AppStart.waitFor(() -> AppStart.delayedIds().size() > before);
    }

    @Test
    public void showBindsTheServiceThenPostsOnChannelMain() throws Exception {
        // The color 1193046 is 0x123456, and the assertion below expects 0xFF123456, so an opaque
        // alpha byte must be added to it.
        show("{\"id\":7,\"title\":\"Hello\",\"text\":\"Short\",\"bigtext\":\"Long text\",\"color\":1193046,\"extra\":\"x\"}");
        Notification n = shown(7);
        assertEquals("Main", n.getChannelId());
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Short", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0xFF123456, n.color);
        // The satellite service must have been started and no service connection may remain bound
        // once the notification is posted.
        assertEquals(NotificationSatelliteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void futureNotificationWaitsForItsAlarmAndOnlyDueOnesShow() throws Exception {
        delay(8, 60 * 60 * 1000);
        delay(9, 1500);
        assertEquals(0, notifications.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Sleeping 1500 ms makes entry 9 due before the alarm fires, while entry 8 is still an
        // hour away, so only 9 is posted and 8 stays delayed.
        Thread.sleep(1500);
        alarm.operation.send();
        assertEquals("Later", shown(9).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notifications.getNotification(8));
        assertEquals(Arrays.asList(8), AppStart.delayedIds());
    }

    @Test
    public void hideRemovesPostedAndDelayedOnes() throws Exception {
        show("{\"id\":3}");
        shown(3);
        delay(4, 60000);
        delay(5, 60000);
        // Hiding id 3 removes a posted notification and hiding id 4 removes a delayed entry, so
        // only 5 is left.
        AppStart.exec("UniteNtfPlugin", "hideNotification", "[3]");
        AppStart.exec("UniteNtfPlugin", "hideNotification", "[4]");
        assertEquals(0, notifications.size());
        assertEquals(Arrays.asList(5), AppStart.delayedIds());

        show("{\"id\":6}");
        shown(6);
        // One call clears both the posted notification 6 and the delayed entry 5.
        AppStart.exec("UniteNtfPlugin", "hideAllNotifications", "[]");
        assertEquals(0, notifications.size());
        assertEquals(Arrays.asList(), AppStart.delayedIds());
    }

    @Test
    public void tapAndDismissalReachTheKeptCallback() throws Exception {
        String callback = AppStart.exec("UniteNtfPlugin", "setCallback", "[]");
        show("{\"id\":7,\"extra\":\"x\"}");
        Notification n = shown(7);
        // Delivering the content intent's saved intent stands for a tap, and sending the delete
        // intent stands for a dismissal, so the callback gets click and then cancel, each with
        // ntfId and extra.
        AppStart.app.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        n.deleteIntent.send();
        assertEquals(Arrays.asList("S11 {\"event\":\"ntf.click\",\"ntfId\":7,\"extra\":\"x\"}",
                "S11 {\"event\":\"ntf.cancel\",\"ntfId\":7,\"extra\":\"x\"}"), AppStart.results(callback));
    }

    @Test
    public void delayedEntriesAreReplacedAndCancelledByIdAlone() throws Exception {
        long later = System.currentTimeMillis() + 60000;
        // Id 1 is scheduled at later+5000 and then again at later; the list [2, 1] shows that the
        // second call replaced the first entry instead of adding one, and the next alarm is at
        // later.
        DelayedNotification.schedule(app, 1, later + 5000, new JSONObject("{\"id\":1}"));
        DelayedNotification.schedule(app, 2, later, new JSONObject("{\"id\":2}"));
        DelayedNotification.schedule(app, 1, later, new JSONObject("{\"id\":1}"));
        assertEquals(Arrays.asList(2, 1), AppStart.delayedIds());
        assertEquals(later, alarms.getNextScheduledAlarm().triggerAtTime);
        DelayedNotification.hideNotification(app, 2);
        assertEquals(Arrays.asList(1), AppStart.delayedIds());
    }

    @Test
    public void idZeroShowsNothing() throws Exception {
        // The JSON has no "id", so the id is 0, and nothing may be posted.
        UniteNtfPlugin.showNotificationInt(new JSONObject("{\"title\":\"No id\"}"), app, null, true);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
