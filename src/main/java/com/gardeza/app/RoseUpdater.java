/*
 * Connects RosePatcher to the Capacitor bridge. create builds a patcher from the bundled manifest
 * and an optional saved update host. launch queues the patcher's check on a single worker thread.
 * applyFromGate waits for that check; if it yields a plan, it swaps the page for the splash,
 * applies the plan while pushing progress to the page, and then reloads. serve answers requests to
 * the bridge's own host with a patched file whenever the patcher has one. The checked future is
 * the only state shared by launch and applyFromGate, so launch must run first or the gate finds
 * nothing to apply.
 */
package com.gardeza.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The updates layer: runs RosePatcher's check in the background, hands a found
 * update to the page's gate (the update page, then the download), and serves
 * patched client files in place of the APK's.
 */
final class RoseUpdater {
    private static final String TAG = "RoseUpdater";
    /** The bundled client's manifest, among the web assets */
    private static final String BUNDLED_MANIFEST = "public/manifest.json";
    /**
     * Name of the directory under the app's private files dir that is handed to RosePatcher as a
     * File.
     */
    private static final String PATCH_DIR = "rosepatch";
    /** Settings: patchBase, when set, replaces the bundled manifest's update host */
    static final String PREFS = "rose_updater";
    static final String PREF_PATCH_BASE = "patchBase";

    private final Bridge bridge;
    private final RosePatcher patcher;
    /** Check and download, one at a time and off the UI thread */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The running or finished check; taken by the gate once */
    private final AtomicReference<Future<RosePatcher.Plan>> checked = new AtomicReference<>();

    private RoseUpdater(Bridge bridge, RosePatcher patcher) {
        this.bridge = bridge;
        this.patcher = patcher;
    }

    /** The updates layer, or null when there is none (no bundled manifest or update host). */
    static RoseUpdater create(Context context, Bridge bridge) {
        // A missing patchBase reads as null and is passed straight to the patcher as the override.
        String override = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_PATCH_BASE, null);
        // readAsset gives null when the manifest asset cannot be opened; that null still reaches
        // the patcher, and its enabled() decides whether an updater is returned.
        RosePatcher patcher = new RosePatcher(new File(context.getFilesDir(), PATCH_DIR),
                readAsset(context, BUNDLED_MANIFEST), override, (level, msg) -> {
                    // Log sink for the patcher: level "info" goes to Log.i, and every other level
                    // goes to Log.w.
                    if ("info".equals(level)) Log.i(TAG, msg);
                    else Log.w(TAG, msg);
                });
        // Callers must check for null; the updater and its worker are created only when the
        // patcher is enabled.
        return patcher.enabled() ? new RoseUpdater(bridge, patcher) : null;
    }

    /** Starts the background check. */
    void launch() {
        // Replaces any earlier future without cancelling it; the single-thread worker runs this
        // check before any apply queued later.
        checked.set(worker.submit(patcher::check));
    }

    /**
     * Takes the page over when the check found an update: shows the update page,
     * downloads with progress, then reloads the client. False when there is nothing to apply.
     */
    boolean applyFromGate() {
        // getAndSet(null) lets only the first gate call see the result; a second call, or one made
        // before launch, gets null and returns false.
        Future<RosePatcher.Plan> check = checked.getAndSet(null);
        final RosePatcher.Plan plan;
        try {
            // get() blocks the caller until the check ends; a check that threw arrives here as an
            // ExecutionException and, like an interruption, counts as no update.
            plan = check != null ? check.get() : null;
        } catch (Exception e) {
            return false;
        }
        if (plan == null) return false;
        // The splash is loaded on the main thread, with the bridge's local URL as base so its
        // relative URLs resolve against the app's host.
        bridge.executeOnMainThread(() -> bridge.getWebView().loadDataWithBaseURL(
                bridge.getLocalUrl(), RosePatcher.SPLASH_HTML, "text/html", "utf-8", null));
        // Apply runs on the same worker as the check, so it never overlaps another check or apply.
        worker.execute(() -> {
            try {
                // Progress reaches the page only if it defined window.__roseUpdate; the fraction
                // is done over total bytes, e.g. 250 of 1000 gives 0.25, or 1 when total is 0.
                patcher.apply(plan, (done, total, doneFiles, totalFiles) -> bridge.eval(
                        "window.__roseUpdate && window.__roseUpdate('Downloading update','" + doneFiles + " of "
                                + totalFiles + " files'," + (total > 0 ? (double) done / total : 1) + ")", null));
            } catch (Exception e) {
                // A failed apply is logged with the build the client will start as, then falls
                // through to the same reload.
                Log.w(TAG, "update failed (" + e + "); starting client " + patcher.build());
            }
            // Reload runs whether apply succeeded or failed, so the splash is never left on
            // screen.
            bridge.reload();
        });
        return true;
    }

    /** A patched client file for a request to the app's own host, or null for the APK's copy. */
    WebResourceResponse serve(WebResourceRequest request) {
        Uri url = request.getUrl();
        // Only the bridge's own host is handled; other hosts and a null URL return null so the
        // WebView's normal handling applies.
        if (url == null || !bridge.getHost().equals(url.getHost())) return null;
        // Leading slashes are stripped, so "/js/app.js" becomes "js/app.js" and "/" becomes empty,
        // which maps to index.html below.
        String rel = url.getPath() != null ? url.getPath().replaceFirst("^/+", "") : "";
        if (rel.isEmpty()) rel = "index.html";
        // null from fileFor means there is no patched copy, so the APK's file is used.
        File file = patcher.fileFor(rel);
        if (file == null) return null;
        // The MIME type comes from the name alone, e.g. "index.html" gives text/html; unknown
        // extensions fall back to application/octet-stream.
        String mime = URLConnection.guessContentTypeFromName(rel);
        try {
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null,
                    new FileInputStream(file));
        } catch (IOException e) {
            // A file that cannot be opened after fileFor found it falls back to the APK copy.
            return null;
        }
    }

    /**
     * Reads a whole asset as UTF-8 text, or returns null when it is absent or unreadable.
     */
    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(RosePatcher.readAll(in, null), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
