/*
 * Checks the two JavaScript bridges MainActivity puts on its WebView. CvSession reads and writes
 * strings in the CapacitorStorage preferences. CvReminders reports and requests notification
 * permission, creates the reminders channel, and turns a JSON list kept under SCHEDULE_KEY into
 * alarms. start() fetches a freshly started activity, both bridges, the notification and alarm
 * services and those preferences for every test. Notification permission stays ungranted until
 * grantNotifications runs. Trigger times are tested directly through the static nextTriggerMillis.
 */
package ru.selvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends RobolectricHost {
    /**
     * The preferences key under which schedule keeps the raw JSON it was given; cancelAll removes
     * it.
     */
    private static final String SCHEDULE_KEY = "cv_native_reminder_schedule_v1";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;
    private MainActivity.CvSessionBridge session;
    private MainActivity.CvRemindersBridge reminders;
    private NotificationManager notifications;
    private AlarmManager alarms;
    private SharedPreferences prefs;

    @Before
    public void start() {
        controller = startMainActivity();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        session = (MainActivity.CvSessionBridge) webView.getJavascriptInterface("CvSession");
        reminders = (MainActivity.CvRemindersBridge) webView.getJavascriptInterface("CvReminders");
        notifications = activity.getSystemService(NotificationManager.class);
        alarms = activity.getSystemService(AlarmManager.class);
        // The session bridge writes into this preferences file, so values from session.set can be
        // read back here directly.
        prefs = activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    private void grantNotifications() {
        // Without this grant, checkPermission answers prompt and fireTest refuses to post.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void startAttachesBothInterfacesAndCreatesTheChannel() {
        assertNotNull(session);
        assertNotNull(reminders);
        assertEquals("Напоминания", notifications.getNotificationChannel("reminders").getName().toString());
    }

    @Test
    public void sessionKeepsStringsAndIgnoresNulls() {
        session.set("token", "abc");
        assertEquals("abc", prefs.getString("token", null));
        assertEquals("abc", session.get("token"));
        // A null value and a null key are both ignored, so the stored token survives both calls. A
        // null key makes get return null and remove do nothing, without throwing.
        session.set("token", null);
        session.set(null, "x");
        assertEquals("abc", session.get("token"));
        assertNull(session.get(null));
        session.remove(null);
        session.remove("token");
        assertNull(session.get("token"));
    }

    @Test
    public void checkPermissionTellsPromptGrantedAndDenied() {
        assertEquals("prompt", reminders.checkPermission());
        grantNotifications();
        assertEquals("granted", reminders.checkPermission());
        // Even with the permission granted, turning notifications off makes the answer denied.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("denied", reminders.checkPermission());
    }

    @Test
    public void requestPermissionAnswersThePage() {
        reminders.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        grantNotifications();
        // Replays the request as if the user accepted; the bridge answers the page by evaluating a
        // call to __cvOnNotificationPermission with the resulting state.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(webView.getLastEvaluatedJavascript().contains("__cvOnNotificationPermission('granted')"));

        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications off, a new request is answered denied through the page callback
        // without any permission result being replayed.
        reminders.requestPermission();
        assertTrue(webView.getLastEvaluatedJavascript().contains("__cvOnNotificationPermission('denied')"));
    }

    @Test
    public void createChannelCreatesReminders() {
        notifications.deleteNotificationChannel("reminders");
        reminders.createChannel();
        assertNotNull(notifications.getNotificationChannel("reminders"));
    }

    @Test
    public void scheduleSetsOneAlarmPerEntryAtTheNextOccurrence() {
        // Entry 1 fires daily at 7:30; entry 2 fires weekly at 20:00 with weekday 0, which the
        // loop below expects to land on a Sunday.
        String json = "[{\"id\":1,\"hour\":7,\"minute\":30,\"title\":\"Завтрак\"},{\"id\":2,\"hour\":20,\"weekday\":0}]";
        assertEquals("ok:2", reminders.schedule(json));
        // The JSON is kept verbatim, which is what the boot restore reads back.
        assertEquals(json, prefs.getString(SCHEDULE_KEY, null));
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, set.size());
        long now = System.currentTimeMillis();
        for (ScheduledAlarm alarm : set) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Hour 20 marks the weekly entry, which must fall within seven days and on a Sunday;
            // the daily entry must fall within one day at minute 30.
            boolean weekly = at.get(Calendar.HOUR_OF_DAY) == 20;
            assertEquals(weekly ? 0 : 30, at.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > now);
            assertTrue(alarm.getTriggerAtMs() <= now + (weekly ? 7 : 1) * AlarmManager.INTERVAL_DAY);
            if (weekly) assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
        }
    }

    @Test
    public void nextTriggerMovesPastTimesToTheNextDayOrWeekAndMapsWeekdays() {
        // Builds today's midnight by hand. A request for 0:00 with no weekday must give tomorrow's
        // midnight, since today's has already passed.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        int today = midnight.get(Calendar.DAY_OF_WEEK);
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(midnight.getTimeInMillis(), MainActivity.nextTriggerMillis(0, 0, null));
        // Six more days reach this same weekday a week later. today - 1 is today in the 0-based
        // weekday scheme, so a time already past today is pushed a full week.
        midnight.add(Calendar.DAY_OF_YEAR, 6);
        assertEquals(midnight.getTimeInMillis(), MainActivity.nextTriggerMillis(0, 0, today - 1));
        // Maps the 0-based weekday onto Calendar's 1-based DAY_OF_WEEK: 0 gives 1 (SUNDAY), 6
        // gives 7 (SATURDAY), and -1 wraps to (6) + 1 = 7, also Saturday.
        for (int weekday = -1; weekday <= 6; weekday += 1) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(MainActivity.nextTriggerMillis(23, 59, weekday));
            assertEquals((weekday + 7) % 7 + 1, at.get(Calendar.DAY_OF_WEEK));
        }
    }

    @Test
    public void scheduleAnswersErrorsAndTakesNullAsEmpty() {
        // Malformed JSON, an entry without hour and an entry without id each answer with an error:
        // prefix instead of throwing. A null list counts as empty, answering ok:0 and storing [].
        assertTrue(reminders.schedule("{not json").startsWith("error:"));
        assertTrue(reminders.schedule("[{\"hour\":8}]").startsWith("error:"));
        assertTrue(reminders.schedule("[{\"id\":3}]").startsWith("error:"));
        assertEquals("ok:0", reminders.schedule(null));
        assertEquals("[]", prefs.getString(SCHEDULE_KEY, null));
    }

    @Test
    public void scheduleCancelsTheAlarmsOfTheListItReplaces() {
        // The second call replaces the first list, so only the alarm for id 6 may remain; the id
        // is read from the EXTRA_ID of the intent saved in the alarm's PendingIntent.
        reminders.schedule("[{\"id\":5,\"hour\":8}]");
        reminders.schedule("[{\"id\":6,\"hour\":9}]");
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(6, shadowOf(set.get(0).operation).getSavedIntent().getIntExtra(CvReminderPublisher.EXTRA_ID, 0));
    }

    @Test
    public void cancelAllCancelsAlarmsAndForgetsTheList() {
        // cancelAll must cancel every scheduled id and remove the key itself rather than store an
        // empty list, so getString returns null.
        reminders.schedule("[{\"id\":9101,\"hour\":8},{\"id\":42,\"hour\":9}]");
        reminders.cancelAll();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(prefs.getString(SCHEDULE_KEY, null));
    }

    @Test
    public void fireTestPostsNotification9199OnlyWithPermission() {
        // Without permission fireTest answers error:permission and posts nothing; once the
        // permission is granted, it posts under the fixed id 9199.
        assertEquals("error:permission", reminders.fireTest());
        assertEquals(0, shadowOf(notifications).size());
        grantNotifications();
        assertEquals("ok", reminders.fireTest());
        assertEquals("Проверка напоминаний",
            shadowOf(shadowOf(notifications).getNotification(9199)).getContentTitle());
    }

    @Test
    public void pauseFlushesCookiesAndKeepsThem() {
        // The cookie must still be readable after the activity is paused.
        CookieManager.getInstance().setCookie("https://localhost", "sid=1");
        controller.pause();
        assertEquals("sid=1", CookieManager.getInstance().getCookie("https://localhost"));
    }
}
