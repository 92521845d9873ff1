/*
 * Hosts the Capacitor WebView and gives it two JavaScript interfaces: CvSession, a string
 * key-value store over the CapacitorStorage preferences, and CvReminders, which handles
 * notification permission, the reminder channel and reminder alarms. Permission answers arrive
 * later through onRequestPermissionsResult and are pushed back to the page by evaluating a
 * callback script. Scheduling stores the reminder JSON under a fixed key and arms one alarm per
 * entry. CvReminderPublisher posts each notification, re-arms it, and rebuilds all alarms from
 * that stored JSON after boot, using nextTriggerMillis for the time just as scheduling does.
 */
package ru.selvolia.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String PREFS_GROUP = "CapacitorStorage";
    private static final String REMINDER_CHANNEL = "reminders";
    private static final String REMINDER_SCHEDULE_KEY = "cv_native_reminder_schedule_v1";
    /**
     * Request code that onRequestPermissionsResult checks, so results of other permission requests
     * are ignored.
     */
    private static final int REQ_POST_NOTIFICATIONS = 4711;
    /**
     * Cached when the bridges attach so notifyPermissionJs can reach the page; if it was never
     * set, that method falls back to the bridge's WebView.
     */
    private WebView bridgeWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachBridges();
    }

    @Override
    public void onPause() {
        try {
            // Writes in-memory WebView cookies to persistent storage before the activity may be
            // stopped or killed, so web session cookies survive a restart.
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_POST_NOTIFICATIONS) return;
        String state = "denied";
        // An empty result array, as when the dialog is interrupted, counts as denied, and a
        // granted permission is still reported denied if notifications are switched off for the
        // app.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            state = NotificationManagerCompat.from(this).areNotificationsEnabled() ? "granted" : "denied";
        }
        notifyPermissionJs(state);
    }

    private void attachBridges() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            bridgeWebView = getBridge().getWebView();
            bridgeWebView.addJavascriptInterface(new CvSessionBridge(this), "CvSession");
            bridgeWebView.addJavascriptInterface(new CvRemindersBridge(this), "CvReminders");
            ensureReminderChannel();
        } catch (Exception ignored) {
        }
    }

    void notifyPermissionJs(String state) {
        // Single quotes are stripped because the state is spliced into a single-quoted JavaScript
        // string literal below; a null state becomes denied.
        final String safe = state == null ? "denied" : state.replace("'", "");
        // evaluateJavascript must run on the UI thread, so the call is posted there whichever
        // thread invokes this method.
        runOnUiThread(() -> {
            try {
                WebView wv = bridgeWebView != null ? bridgeWebView : (getBridge() != null ? getBridge().getWebView() : null);
                if (wv == null) return;
                String js = "(function(){try{if(window.__cvOnNotificationPermission){window.__cvOnNotificationPermission('" + safe + "');}}catch(e){}})();";
                wv.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }

    void ensureReminderChannel() {
        // Notification channels exist only from API 26; below that there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                REMINDER_CHANNEL,
                "Напоминания",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            ch.setDescription("Мягкие напоминания о еде, воде и серии");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {
        }
    }

    String currentNotificationPermission() {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS permission, and until it is
        // granted the page sees prompt so it knows to ask; below API 33 only the app-level enabled
        // switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return "prompt";
            }
        }
        return NotificationManagerCompat.from(this).areNotificationsEnabled() ? "granted" : "denied";
    }

    static long nextTriggerMillis(int hour, int minute, Integer weekdayOptional) {
        // Starts from today at hour:minute:00.000 in the default time zone, then moves forward by
        // whole days so the result is strictly after now.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        if (weekdayOptional != null) {
            // Maps a weekday where 0 is Sunday onto Calendar's 1..7 (SUNDAY is 1), wrapping
            // negatives and large values: 3 gives 4 (WEDNESDAY), -1 gives 7 (SATURDAY), 8 gives 2
            // (MONDAY).
            int targetDow = ((weekdayOptional % 7) + 7) % 7 + 1;
            int currentDow = cal.get(Calendar.DAY_OF_WEEK);
            int diff = targetDow - currentDow;
            // On a Thursday (5) with Monday (2) as target, diff is -3 and becomes 4 days ahead; on
            // the target day itself, a time already passed or equal to now moves a full week
            // ahead.
            if (diff < 0 || (diff == 0 && cal.getTimeInMillis() <= System.currentTimeMillis())) {
                diff += 7;
            }
            cal.add(Calendar.DAY_OF_YEAR, diff);
        } else if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Depends only on SharedPreferences, so any context can build it; it uses the same preferences
     * group, and so the same key space, as the stored reminder schedule.
     */
    public static final class CvSessionBridge {
        private final SharedPreferences prefs;

        CvSessionBridge(Context context) {
            prefs = context.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
        }

        @JavascriptInterface
        public String get(String key) {
            if (key == null) return null;
            return prefs.getString(key, null);
        }

        @JavascriptInterface
        public void set(String key, String value) {
            if (key == null || value == null) return;
            prefs.edit().putString(key, value).apply();
        }

        @JavascriptInterface
        public void remove(String key) {
            if (key == null) return;
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Each method can be called from page JavaScript as CvReminders; those calls run on a WebView
     * background thread, which is why UI work is posted with runOnUiThread.
     */
    public final class CvRemindersBridge {
        private final MainActivity activity;

        CvRemindersBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String checkPermission() {
            return activity.currentNotificationPermission();
        }

        @JavascriptInterface
        public void requestPermission() {
            // On API 33 and up, a permission that is already granted is reported at once;
            // otherwise the system dialog opens and the answer comes through
            // onRequestPermissionsResult. Older versions have no runtime prompt, so the current
            // state is reported directly.
            activity.runOnUiThread(() -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            activity.notifyPermissionJs(activity.currentNotificationPermission());
                            return;
                        }
                        ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQ_POST_NOTIFICATIONS
                        );
                    } else {
                        activity.notifyPermissionJs(activity.currentNotificationPermission());
                    }
                } catch (Exception ignored) {
                    activity.notifyPermissionJs("denied");
                }
            });
        }

        @JavascriptInterface
        public void createChannel() {
            activity.runOnUiThread(activity::ensureReminderChannel);
        }

        @JavascriptInterface
        public String schedule(String json) {
            try {
                activity.ensureReminderChannel();
                SharedPreferences sp = activity.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // The stored list is still the one being replaced, so its alarms are cancelled
                // before the new list is stored.
                cancelAllAlarms(am, sp);
                // A null argument is stored and parsed as an empty list, so schedule(null) clears
                // every reminder and returns ok:0.
                sp.edit().putString(REMINDER_SCHEDULE_KEY, json == null ? "[]" : json).apply();
                JSONArray arr = new JSONArray(json == null ? "[]" : json);
                // Entries are armed in order; if one throws, those before it stay armed and the
                // method returns an error string instead of the count.
                for (int i = 0; i < arr.length(); i += 1) {
                    scheduleOne(am, arr.getJSONObject(i));
                }
                // The page gets a plain string: ok:<count> on success, error:<message> otherwise.
                return "ok:" + arr.length();
            } catch (Exception ex) {
                return "error:" + (ex.getMessage() != null ? ex.getMessage() : "schedule failed");
            }
        }

        @JavascriptInterface
        public void cancelAll() {
            try {
                SharedPreferences sp = activity.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                cancelAllAlarms(am, sp);
                // Removing the key also stops CvReminderPublisher from rebuilding these alarms
                // after the next boot.
                sp.edit().remove(REMINDER_SCHEDULE_KEY).apply();
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public String fireTest() {
            try {
                activity.ensureReminderChannel();
                if (!"granted".equals(activity.currentNotificationPermission())) {
                    return "error:permission";
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, REMINDER_CHANNEL)
                    .setSmallIcon(activity.getApplicationInfo().icon)
                    .setContentTitle("Проверка напоминаний")
                    .setContentText("Если видите это — локальные уведомления в APK работают.")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
                // Posted at once rather than through an alarm; cancelAllAlarms also clears this
                // id.
                NotificationManagerCompat.from(activity).notify(9199, builder.build());
                return "ok";
            } catch (Exception ex) {
                return "error:" + (ex.getMessage() != null ? ex.getMessage() : "test failed");
            }
        }

        private void cancelAllAlarms(AlarmManager am, SharedPreferences sp) {
            String json = sp.getString(REMINDER_SCHEDULE_KEY, null);
            // This fixed id range and the test id are cancelled even when no schedule is stored,
            // in addition to any ids the stored list names.
            for (int id = 9101; id <= 9110; id += 1) {
                PendingIntent pi = pendingForId(id);
                if (pi != null) am.cancel(pi);
            }
            PendingIntent test = pendingForId(9199);
            if (test != null) am.cancel(test);
            if (json != null && !json.isEmpty()) {
                try {
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i += 1) {
                        JSONObject o = arr.getJSONObject(i);
                        int id = o.optInt("id", -1);
                        // Entries without a positive id are skipped; a parse error ends this loop,
                        // but the fixed ids above are already cancelled.
                        if (id <= 0) continue;
                        PendingIntent pi = pendingForId(id);
                        if (pi != null) am.cancel(pi);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Builds a PendingIntent that matches a scheduled one: matching uses the request code plus
         * the intent's action and component, not its extras, so the id alone is enough to cancel.
         */
        private PendingIntent pendingForId(int id) {
            Intent intent = new Intent(activity, CvReminderPublisher.class);
            intent.setAction(CvReminderPublisher.ACTION_FIRE);
            intent.putExtra(CvReminderPublisher.EXTRA_ID, id);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getBroadcast(activity, id, intent, flags);
        }

        /**
         * Reads entries the same way as CvReminderPublisher's boot restore: id and hour are
         * required and throw when missing, title, body and minute have defaults, and an absent or
         * null weekday makes the reminder daily.
         */
        private void scheduleOne(AlarmManager am, JSONObject o) throws Exception {
            int id = o.getInt("id");
            String title = o.optString("title", "Calorie Vision");
            String body = o.optString("body", "");
            int hour = o.getInt("hour");
            int minute = o.optInt("minute", 0);
            Integer weekday = o.has("weekday") && !o.isNull("weekday") ? o.getInt("weekday") : null;
            Intent intent = new Intent(activity, CvReminderPublisher.class);
            intent.setAction(CvReminderPublisher.ACTION_FIRE);
            intent.putExtra(CvReminderPublisher.EXTRA_ID, id);
            intent.putExtra(CvReminderPublisher.EXTRA_TITLE, title);
            intent.putExtra(CvReminderPublisher.EXTRA_BODY, body);
            intent.putExtra(CvReminderPublisher.EXTRA_HOUR, hour);
            intent.putExtra(CvReminderPublisher.EXTRA_MINUTE, minute);
            if (weekday != null) intent.putExtra(CvReminderPublisher.EXTRA_WEEKDAY, (int) weekday);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent, flags);
            long trigger = MainActivity.nextTriggerMillis(hour, minute, weekday);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        }
    }
}
