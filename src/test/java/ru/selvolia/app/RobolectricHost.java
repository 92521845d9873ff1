/*
 * Every test class and the launcher extend this base. Each one therefore runs under
 * RobolectricTestRunner with the service worker shadow installed, and gets a fully set-up
 * MainActivity from startMainActivity through its ActivityController.
 */
package ru.selvolia.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerController;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in: Robolectric plays the Android device that starts MainActivity. It has no WebView
 * provider, so this gives Capacitor the two things it asks of one: the current WebView package and
 * a ServiceWorkerController. The launcher and the tests start the app through here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RobolectricHost.ShadowServiceWorkerController.class)
public abstract class RobolectricHost {

    /** Builds MainActivity through create, start, resume and visible, as the launcher does. */
    static ActivityController<MainActivity> startMainActivity() {
        // The WebView package is registered before setup because setup creates the activity, and
        // Capacitor asks for the package at that point; only the package name and version name are
        // filled in.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A service worker controller that accepts Capacitor's settings and client and keeps nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new anonymous controller is returned on every call. Its settings are null and any
            // client given to it is dropped, so nothing set through it is ever read back.
            return new ServiceWorkerController() {
                @Override
                public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {
                }
            };
        }
    }
}
