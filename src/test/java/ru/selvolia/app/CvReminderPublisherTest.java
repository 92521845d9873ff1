/*
 * Drives the reminder alarm path from end to end. The CvReminders bridge schedules alarms from
 * JSON, and a fired alarm's PendingIntent or a direct broadcast reaches CvReminderPublisher. The
 * tests then check the notification that was posted and the alarms that were armed again. Each
 * test gets a freshly started MainActivity and its services in start(). Every broadcast or alarm
 * send is followed by idling the main looper, since Robolectric delivers the work there and
 * nothing has run until it is drained.
 */
package ru.selvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;

public class CvReminderPublisherTest extends RobolectricHost {
    private MainActivity activity;
    private MainActivity.CvRemindersBridge reminders;
    private ShadowNotificationManager notifications;
    private AlarmManager alarms;
    private ShadowAlarmManager alarmShadow;

    @Before
    public void start() {
        activity = startMainActivity().get();
        reminders = (MainActivity.CvRemindersBridge)
            shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("CvReminders");
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        alarms = activity.getSystemService(AlarmManager.class);
        alarmShadow = shadowOf(alarms);
    }

    /**
     * Cancels through the real AlarmManager with each alarm's PendingIntent, so the shadow's list
     * empties and the next restore is counted from zero.
     */
    private void clearAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmShadow.getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedReminderPostsItsNotificationAndArmsTheNextDay() throws Exception {
        reminders.schedule("[{\"id\":5,\"hour\":8,\"minute\":15,\"title\":\"Вода\",\"body\":\"Стакан воды\"}]");
        // Sending the scheduled PendingIntent does what the alarm going off would do; the idle on
        // the next line lets the publisher run.
        alarmShadow.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotification posted = shadowOf(notifications.getNotification(5));
        assertEquals("Вода", posted.getContentTitle());
        assertEquals("Стакан воды", posted.getContentText());
        // The small icon must be the app's own icon resource taken from its ApplicationInfo.
        assertEquals(activity.getApplicationInfo().icon, notifications.getNotification(5).getSmallIcon().getResId());
        long next = alarmShadow.peekNextScheduledAlarm().getTriggerAtMs();
        long now = System.currentTimeMillis();
        // After firing, the daily 8:15 reminder must be armed again for some time after now and no
        // later than now plus one INTERVAL_DAY.
        assertTrue(next > now && next <= now + AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void everyBootActionRestoresTheStoredAlarms() {
        reminders.schedule("[{\"id\":11,\"hour\":8},{\"id\":12,\"hour\":21,\"weekday\":3}]");
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON"}) {
            // Clearing first means the count of two proves this action alone restored both stored
            // entries: the daily one for id 11 and the weekly one for id 12.
            clearAlarms();
            broadcast(new Intent(action));
            assertEquals(action, 2, alarmShadow.getScheduledAlarms().size());
        }
    }

    @Test
    public void publisherIgnoresOtherActionsAndDefaultsMissingText() {
        // cancelAll wipes the stored list, so the boot broadcast after it has nothing to restore
        // and no alarm may appear.
        reminders.cancelAll();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Addressed to the publisher explicitly but with an action other than ACTION_FIRE, so it
        // must not post a notification for id 7.
        broadcast(new Intent("other").setClass(activity, CvReminderPublisher.class).putExtra("id", 7));
        assertTrue(alarmShadow.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(7));

        broadcast(new Intent(CvReminderPublisher.ACTION_FIRE).setClass(activity, CvReminderPublisher.class)
            .putExtra(CvReminderPublisher.EXTRA_ID, 7));
        // With no title or body extras, the publisher falls back to the app name and an empty
        // text.
        assertEquals("Calorie Vision", shadowOf(notifications.getNotification(7)).getContentTitle());
        assertEquals("", shadowOf(notifications.getNotification(7)).getContentText());
    }
}
