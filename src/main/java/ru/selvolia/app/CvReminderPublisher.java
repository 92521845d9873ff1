/*
 * Posts a reminder notification when its alarm fires, then books the same reminder's next
 * occurrence, so each one-shot alarm becomes a daily or weekly series. Alarm intents carry the
 * whole reminder as extras, and the id serves as both notification id and PendingIntent request
 * code. After a boot broadcast it rebuilds the alarms from the JSON schedule that MainActivity's
 * reminders bridge stored under the same preferences group and key. Both paths take their trigger
 * time from MainActivity.nextTriggerMillis.
 */
package ru.selvolia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fires local reminder notifications and re-posts the next occurrence.
 * Schedule payload is written by the WebView via {@link MainActivity.CvRemindersBridge#schedule}
 * and restored on boot.
 */
public class CvReminderPublisher extends BroadcastReceiver {

    /**
     * Must match the action MainActivity uses to schedule and cancel, because PendingIntent
     * matching compares the action but not the extras.
     */
    public static final String ACTION_FIRE = "ru.selvolia.app.CV_REMINDER_FIRE";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_HOUR = "hour";
    public static final String EXTRA_MINUTE = "minute";
    public static final String EXTRA_WEEKDAY = "weekday";

    /**
     * Group and key must stay identical to MainActivity's, since the boot path reads the schedule
     * the bridge wrote there.
     */
    private static final String PREFS_GROUP = "CapacitorStorage";
    private static final String REMINDER_SCHEDULE_KEY = "cv_native_reminder_schedule_v1";
    private static final String REMINDER_CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Alarms do not survive a reboot, so any of these boot broadcasts leads to a full rebuild
        // from the stored schedule instead of a notification.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
            || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            restoreAll(context);
            return;
        }
        if (!ACTION_FIRE.equals(action)) return;

        int id = intent.getIntExtra(EXTRA_ID, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        int hour = intent.getIntExtra(EXTRA_HOUR, 12);
        int minute = intent.getIntExtra(EXTRA_MINUTE, 0);
        // A missing weekday extra is what marks a daily reminder; the nullable Integer carries
        // that distinction into nextTriggerMillis and into the re-armed intent.
        Integer weekday = intent.hasExtra(EXTRA_WEEKDAY) ? intent.getIntExtra(EXTRA_WEEKDAY, 0) : null;
        if (title == null) title = "Calorie Vision";
        if (body == null) body = "";

        // Notification errors are swallowed so the re-arm step below still runs and one failed
        // post does not end the series.
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REMINDER_CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (Exception ignored) {
        }

        // Re-arm repeating daily / weekly alarm for next occurrence.
        try {
            Intent again = new Intent(context, CvReminderPublisher.class);
            again.setAction(ACTION_FIRE);
            again.putExtra(EXTRA_ID, id);
            again.putExtra(EXTRA_TITLE, title);
            again.putExtra(EXTRA_BODY, body);
            again.putExtra(EXTRA_HOUR, hour);
            again.putExtra(EXTRA_MINUTE, minute);
            if (weekday != null) again.putExtra(EXTRA_WEEKDAY, (int) weekday);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Same request code and action as the alarm that just fired, so FLAG_UPDATE_CURRENT
            // reuses the PendingIntent that MainActivity later cancels by id.
            PendingIntent pi = PendingIntent.getBroadcast(context, id, again, flags);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Runs once the trigger time has been reached, and nextTriggerMillis treats a time
            // equal to now as past, so the result is the next day or next week.
            long trigger = MainActivity.nextTriggerMillis(hour, minute, weekday);
            if (am != null) {
                // setAndAllowWhileIdle sets a single alarm that may fire during idle mode, which
                // is why each delivery books its own successor.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } catch (Exception ignored) {
        }
    }

    private void restoreAll(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
            String json = sp.getString(REMINDER_SCHEDULE_KEY, null);
            if (json == null || json.isEmpty()) return;
            JSONArray arr = new JSONArray(json);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // One try block covers the whole loop, so an entry without id or hour, or with an
            // invalid value, stops that entry and every later one from being restored.
            for (int i = 0; i < arr.length(); i += 1) {
                JSONObject o = arr.getJSONObject(i);
                int id = o.getInt("id");
                String title = o.optString("title", "Calorie Vision");
                String body = o.optString("body", "");
                int hour = o.getInt("hour");
                int minute = o.optInt("minute", 0);
                Integer weekday = o.has("weekday") && !o.isNull("weekday") ? o.getInt("weekday") : null;
                Intent intent = new Intent(context, CvReminderPublisher.class);
                intent.setAction(ACTION_FIRE);
                intent.putExtra(EXTRA_ID, id);
                intent.putExtra(EXTRA_TITLE, title);
                intent.putExtra(EXTRA_BODY, body);
                intent.putExtra(EXTRA_HOUR, hour);
                intent.putExtra(EXTRA_MINUTE, minute);
                if (weekday != null) intent.putExtra(EXTRA_WEEKDAY, (int) weekday);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, flags);
                long trigger = MainActivity.nextTriggerMillis(hour, minute, weekday);
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } catch (Exception ignored) {
        }
    }
}
