/*
 * Supplies the WebView pieces Robolectric lacks so Capacitor's Bridge can start under test,
 * registered as shadows in robolectric.properties. RecordingWebView records every URL loaded and
 * every script evaluated into two static lists that tests read to check what the page received.
 */
package com.gardeza.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-ins: what Robolectric lacks of Android's WebView provider, supplied on the
 * host's side so that Capacitor's Bridge starts (registered in robolectric.properties).
 */
public final class WebViewHostShadows {
    private WebViewHostShadows() {}

    /** ServiceWorkerController.getInstance() throws without a provider: a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Settings come back as null and the client is ignored, so callers must tolerate an
            // absent settings object.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's WebView, keeping every URL loaded and every script evaluated in it, as the page would receive them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static lists gather entries from every WebView in the process; the copy-on-write list
         * lets a test read them while another thread appends.
         */
        static final List<String> LOADS = new CopyOnWriteArrayList<>();
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so the URL is kept even if the base shadow's handling
            // fails.
            LOADS.add(url);
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
