package ru.selvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends RobolectricHost {

    @Test
    public void startAttachesBothInterfacesAndCreatesTheChannel() {
        MainActivity activity = startMainActivity();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        assertNotNull(webView.getJavascriptInterface("CvSession"));
        assertNotNull(webView.getJavascriptInterface("CvReminders"));
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("reminders");
        assertEquals("Напоминания", channel.getName().toString());
    }
}
