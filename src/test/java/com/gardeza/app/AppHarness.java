/*
 * Test helpers that boot MainActivity under Robolectric and play the other side of each channel.
 * They fake WebView resource requests through the installed WebViewClient. They post plugin calls
 * into Capacitor's androidBridge interface as page script would, then read the replies out of the
 * scripts that the recording WebView shadow captured. Replies are matched by callback id, so every
 * call goes through send, which hands out unique ids. Waiting is done by idling the main looper in
 * a polling loop, because plugin work finishes on other threads. Host is a loopback HTTP server;
 * tests fill it with files and check its request counts.
 */
package com.gardeza.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and talks to it as the page and the servers do. */
final class AppHarness {
    /**
     * Prefix of each script that delivers a reply; answers strips it and the trailing ")" to get
     * the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static, so ids never repeat within the JVM, even across tests and activities.
     */
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

    private AppHarness() {}

    static MainActivity start() {
        // Returns the activity that launch has already resumed.
        return launch().get();
    }

    /** Creates, starts and resumes MainActivity; the controller takes it through the rest of its lifecycle. */
    static ActivityController<MainActivity> launch() {
        // Set before setup, so the activity finds a current WebView package when it builds its
        // WebView.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        provider.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // The recorded scripts and loads are static lists; clearing them per launch keeps answers
        // and events from matching replies left by an earlier test.
        WebViewHostShadows.RecordingWebView.SCRIPTS.clear();
        WebViewHostShadows.RecordingWebView.LOADS.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static MainActivity.RoseNative roseNative(MainActivity activity) {
        // Fetches the object MainActivity registered under "RoseNative" and casts it to its class.
        return (MainActivity.RoseNative) shadowOf(webView(activity)).getJavascriptInterface("RoseNative");
    }

    /** A request through the WebViewClient that MainActivity installs. */
    static WebResourceResponse request(MainActivity activity, String url, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        // A minimal GET that is not for the main frame, with no redirect or gesture, and with a
        // Range header only when one is given.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        // Calls the same shouldInterceptRequest the WebView would call, so the result may be null
        // when the client declines the request.
        return shadowOf(webView(activity)).getWebViewClient().shouldInterceptRequest(webView(activity), request);
    }

    static byte[] body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buf = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Posts a plugin call to the bridge as the page's JS does; returns its callback id. */
    static String send(MainActivity activity, String plugin, String method, String options) {
        // Ids run "cb1", "cb2" and so on, from the shared counter.
        String id = "cb" + CALLBACK_IDS.incrementAndGet();
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        // The message uses unquoted keys, and options is spliced in as literal text, so callers
        // pass strings such as "{path:'a.png'}".
        bridge.postMessage("{callbackId:'" + id + "',pluginId:'" + plugin + "',methodName:'" + method
                + "',options:" + options + "}");
        return id;
    }

    /** Every answer the page has received for a callback id: results, or a listener's events. */
    static List<JSONObject> answers(String id) {
        // Idles the main looper first, so replies posted there are evaluated and recorded before
        // the scan.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> out = new ArrayList<>();
        for (String script : WebViewHostShadows.RecordingWebView.SCRIPTS) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            JSONObject answer = parse(script.substring(FROM_NATIVE.length(), script.length() - 1));
            if (id.equals(answer.optString("callbackId"))) out.add(answer);
        }
        return out;
    }

    /** The data of a listener's events so far. */
    static List<JSONObject> events(String listener) {
        List<JSONObject> out = new ArrayList<>();
        // A listener's events carry the addListener call's id, with their payload under "data".
        for (JSONObject answer : answers(listener)) out.add(answer.optJSONObject("data"));
        return out;
    }

    static JSONObject await(String id) {
        // Takes the first answer, which for a listener id is its first event.
        waitFor(() -> !answers(id).isEmpty());
        return answers(id).get(0);
    }

    static JSONObject resolved(MainActivity activity, String plugin, String method, String options) {
        JSONObject answer = await(send(activity, plugin, method, options));
        // The whole reply is the assertion message, so a failure shows the error the plugin sent.
        assertTrue(answer.toString(), answer.optBoolean("success"));
        JSONObject data = answer.optJSONObject("data");
        // A resolved call without data yields an empty object instead of null.
        return data != null ? data : new JSONObject();
    }

    static String rejected(MainActivity activity, String plugin, String method, String options) {
        JSONObject answer = await(send(activity, plugin, method, options));
        assertFalse(answer.toString(), answer.optBoolean("success"));
        return answer.optJSONObject("error").optString("message");
    }

    static String listen(MainActivity activity, String plugin, String event) {
        // The returned id belongs to the listener; pass it to events to read what it has received.
        return send(activity, plugin, "addListener", "{eventName:'" + event + "'}");
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked after every idle, and the test fails only when it is still
        // false after the deadline; the 10 ms sleeps give worker threads time to run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Rethrows with the unparsable text attached, so a failing test shows it.
            throw new AssertionError(json, e);
        }
    }

    /** A static HTTP host on loopback: files by path, 404 for the rest, requests counted. */
    static final class Host implements AutoCloseable {
        /**
         * Keyed by path without the leading slash, e.g. "data/a.png"; tests change the maps while
         * server threads read them, hence the concurrent maps.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        /**
         * Applied to every request before it is answered; volatile so a change made on the test
         * thread reaches the server threads.
         */
        volatile long delayMs;
        private final HttpServer server;

        Host() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath().substring(1);
                // Counted before the delay, so a request counts even while it is still being
                // answered.
                requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ignored) {
                    // answered at once
                }
                byte[] body = files.get(path);
                // A length of -1 tells HttpServer there is no body, as with the 404.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            // A cached pool lets delayed requests run in parallel instead of queueing behind each
            // other.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        String url() {
            // Ends with a slash, so a relative path can be joined directly after it.
            return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        }

        int requests(String path) {
            AtomicInteger n = requests.get(path);
            // A path that was never requested counts as 0.
            return n != null ? n.get() : 0;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still in flight.
            server.stop(0);
        }
    }
}
