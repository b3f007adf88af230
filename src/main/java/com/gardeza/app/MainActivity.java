/*
 * Hosts the Capacitor web app full-screen and wires native pieces around it. After two plugins are
 * registered and the bridge is built, onCreate replaces the WebView client so that each request
 * goes first to RoseDataCachePlugin, then to RoseUpdater, then to the default bridge handling, and
 * it then starts the updater. It hides the system bars, and hides them again whenever focus
 * returns. It forwards display-cutout insets to the page in CSS pixels and exposes a RoseNative
 * object to page script. The UI thread writes the inset fields and the JavaScript bridge thread
 * reads them, both under the activity's monitor.
 */
package com.gardeza.app;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Volatile because RoseNative.applyUpdate reads it on the JavaScript bridge thread while
     * onCreate assigns it on the main thread; it stays null when there is no bridge or create
     * returns null.
     */
    private volatile RoseUpdater updater;
    /**
     * Cutout insets in density-independent pixels; observeSafeInsets writes all four together
     * under the activity's lock, and they stay zero until the first insets pass.
     */
    private float insetTop = 0f;
    private float insetRight = 0f;
    private float insetBottom = 0f;
    private float insetLeft = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Custom Capacitor plugins must be registered before super.onCreate(), which
        // builds the bridge and loads the web app.
        registerPlugin(RoseTcpPlugin.class);
        registerPlugin(RoseDataCachePlugin.class);
        super.onCreate(savedInstanceState);
        // Updates layer: serve patched client files and start the background check.
        // RoseDataCachePlugin still wins, consulted first on the same
        // shouldInterceptRequest call.
        if (getBridge() != null) {
            updater = RoseUpdater.create(getApplicationContext(), getBridge());
            getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Interface data cache first, then the updates layer.
                    WebResourceResponse r = RoseDataCachePlugin.serve(getApplicationContext(), request);
                    // A null from a layer means it has no answer, so the request falls through to
                    // the next layer; the cache is asked first and so wins when both could answer.
                    if (r == null && updater != null) r = updater.serve(request);
                    return r != null ? r : super.shouldInterceptRequest(view, request);
                }
            });
            // launch is called only after setWebViewClient, so the intercepting client is already
            // installed when the updater starts.
            if (updater != null) updater.launch();
        }
        // Let the app draw into the display-cutout area so the cutout insets reach the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Applied here once and again in onWindowFocusChanged each time focus returns, so bars
        // shown in the meantime are hidden again.
        applyImmersive();

        // The bridge may be null; the native bindings then stay off, but the back
        // handler is still installed.
        WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
        if (webView != null) {
            webView.addJavascriptInterface(new RoseNative(), "RoseNative");
            observeSafeInsets(webView);
        }
        installBackHandler(webView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersive();
    }

    private void applyImmersive() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // With decor fitting turned off the page draws edge to edge; this behaviour lets a swipe
        // reveal the hidden bars briefly without leaving immersive mode.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void observeSafeInsets(WebView webView) {
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            // Dividing by density turns physical pixels into CSS pixels, e.g. a 96 px top cutout
            // at density 3.0 becomes 32.
            float dpr = getResources().getDisplayMetrics().density;
            // Under the activity's lock, so getSafeInsets() on the bridge thread reads all four
            // from one update.
            synchronized (MainActivity.this) {
                insetTop = cutout.top / dpr;
                insetRight = cutout.right / dpr;
                insetBottom = cutout.bottom / dpr;
                insetLeft = cutout.left / dpr;
            }
            pushSafeInsets(webView);
            // The insets are returned unconsumed, so the WebView's own inset handling still
            // receives them.
            return insets;
        });
    }

    private void pushSafeInsets(WebView webView) {
        // The guard on window.__rbSetSafeInsets makes the call a no-op when the page has not
        // defined the hook yet; the page can still read the values through
        // RoseNative.getSafeInsets.
        final String js = "window.__rbSetSafeInsets && window.__rbSetSafeInsets("
                + insetTop + "," + insetRight + "," + insetBottom + "," + insetLeft + ")";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void installBackHandler(final WebView webView) {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With no WebView there is nothing to ask, so Back sends the task to the
                // background instead of finishing the activity.
                if (webView == null) { moveTaskToBack(true); return; }
                webView.evaluateJavascript(
                        "(function(){try{return !!(window.__rbAndroidBack && window.__rbAndroidBack());}catch(e){return false;}})()",
                        value -> {
                            // The callback receives the JSON form of the script's result, so only
                            // the string "true" means the page handled Back; false, a thrown error
                            // or a missing hook all send the task to the background.
                            if (!"true".equals(value)) moveTaskToBack(true);
                        });
            }
        });
    }

    /**
     * Exposed to page script as window.RoseNative; its methods run on the JavaScript bridge
     * thread, which is why window flags go through runOnUiThread and the insets are read under the
     * lock.
     */
    public class RoseNative {
        @JavascriptInterface
        public void setKeepAwake(final boolean on) {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @JavascriptInterface
        public String getSafeInsets() {
            synchronized (MainActivity.this) {
                // The result is "top,right,bottom,left" in CSS pixels as Java float text, e.g.
                // "32.0,0.0,0.0,0.0".
                return insetTop + "," + insetRight + "," + insetBottom + "," + insetLeft;
            }
        }

        // Update gate only: hands over to the updater. Returns false when there is no updater
        // or it has nothing to apply.
        @JavascriptInterface
        public boolean applyUpdate() {
            // Read into a local once, so the null check and the call use the same reference.
            RoseUpdater u = updater;
            return u != null && u.applyFromGate();
        }
    }
}
