/*
 * Boots MainActivity under Robolectric and prints the URL its WebView last loaded. It also prints,
 * for the CvSession and CvReminders JavaScript interfaces, the simple class name of the attached
 * object; it asserts nothing.
 */
package ru.selvolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app under Robolectric, as Android's launcher would: mvn test -Dtest=AppLauncher */
public class AppLauncher extends RobolectricHost {

    @Test
    public void start() {
        MainActivity activity = startMainActivity().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("Started " + activity.getClass().getName() + ", WebView at " + shadow.getLastLoadedUrl());
        for (String name : new String[] {"CvSession", "CvReminders"}) {
            // getJavascriptInterface gives null for a name never added, which prints as missing.
            Object bridge = shadow.getJavascriptInterface(name);
            System.out.println("window." + name + ": " + (bridge == null ? "missing" : bridge.getClass().getSimpleName()));
        }
    }
}
