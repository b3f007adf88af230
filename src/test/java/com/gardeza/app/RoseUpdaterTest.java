/*
 * Checks the over-the-air web patch flow end to end against a local update host. Before each test,
 * the host's URL is stored as the updater's patch base and the bundled manifest is read from
 * assets. Each test then publishes a manifest and file bodies to that host, starts the activity
 * and calls applyUpdate. Results are checked through the updater's log lines, the recorded WebView
 * loads and scripts, and the bytes the bridge serves. A patch must survive a restart, and bad
 * hashes, older builds, a higher minApk or a foreign serverBase must all be refused.
 */
package com.gardeza.app;

import static com.gardeza.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RoseUpdaterTest {
    private static final byte[] APP = "console.log('patched');".getBytes(StandardCharsets.UTF_8);
    private static final byte[] LIB = "var lib = 1;".getBytes(StandardCharsets.UTF_8);
    private Host host;
    private JSONObject bundled;

    @Before
    public void serve() throws Exception {
        host = new Host();
        Context app = RuntimeEnvironment.getApplication();
        // commit() rather than apply() so the base is written before the activity starts and the
        // updater reads it.
        app.getSharedPreferences(RoseUpdater.PREFS, Context.MODE_PRIVATE).edit()
                .putString(RoseUpdater.PREF_PATCH_BASE, host.url()).commit();
        try (InputStream in = app.getAssets().open("public/manifest.json")) {
            // The bundled manifest is parsed once here so publish can copy its first file row and
            // tests can reuse its serverBase.
            bundled = parse(new String(body(new android.webkit.WebResourceResponse(null, null, in)), StandardCharsets.UTF_8));
        }
    }

    @After
    public void stop() {
        host.close();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Produces lowercase hex, two digits per byte, 64 characters in all, matching the hashes
        // written into manifest rows.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Publishes manifest.json with the bundled index.html and files [path, bytes, gzipped?] as the update host serves them. */
    private void publish(String build, int minApk, String serverBase, Object... files) throws Exception {
        // The first bundled row is always carried over unchanged, so every published manifest
        // lists it before the test's own files.
        JSONArray rows = new JSONArray().put(bundled.getJSONArray("files").getJSONArray(0));
        // files must come in whole triples of path, bytes and Boolean, or the casts and index
        // arithmetic fail.
        for (int i = 0; i < files.length; i += 3) {
            byte[] plain = (byte[]) files[i + 1];
            byte[] served = plain;
            if ((Boolean) files[i + 2]) {
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                    out.write(plain);
                }
                served = gz.toByteArray();
            }
            // The body is stored under the hash of the plain bytes with a .gz suffix whether or
            // not it was compressed.
            host.files.put("files/" + sha256(plain) + ".gz", served);
            // A row is path, plain length, plain hash and compressed length, with 0 meaning
            // uncompressed; LIB's 12 plain bytes served as-is give [lib/x.js, 12, hash, 0].
            rows.put(new JSONArray().put(files[i]).put(plain.length).put(sha256(plain)).put(served == plain ? 0 : served.length));
        }
        host.files.put("manifest.json", new JSONObject().put("v", 1).put("build", build).put("minApk", minApk)
                .put("serverBase", serverBase).put("files", rows).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String served(MainActivity activity, String path) throws Exception {
        return new String(body(request(activity, activity.getBridge().getLocalUrl() + path, null)), StandardCharsets.UTF_8);
    }

    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("RoseUpdater").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void gateAppliesANewerBuildAndThePatchOutlivesARestart() throws Exception {
        publish("2026.09.01", 1, bundled.getString("serverBase"), "app.js", APP, true, "lib/x.js", LIB, false);
        MainActivity activity = start();
        assertTrue(roseNative(activity).applyUpdate());
        waitFor(() -> logged("client updated to build 2026.09.01"));
        String app = activity.getBridge().getAppUrl();
        // Two loads of the app URL are expected once the patched build is applied.
        waitFor(() -> WebViewHostShadows.RecordingWebView.LOADS.equals(Arrays.asList(app, app)));
        assertEquals(RosePatcher.SPLASH_HTML, shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
        // The final progress call reports both published files and a fraction of 1.0.
        assertTrue(WebViewHostShadows.RecordingWebView.SCRIPTS.contains(
                "window.__roseUpdate && window.__roseUpdate('Downloading update','2 of 2 files',1.0)"));
        assertEquals("console.log('patched');", served(activity, "/app.js"));
        assertEquals("var lib = 1;", served(activity, "/lib/x.js"));
        assertTrue(served(activity, "/").contains("<script src=\"app.js\"></script>"));
        // Once the build is applied, the same manifest is no longer newer, so no second update
        // starts.
        assertFalse(roseNative(activity).applyUpdate());

        MainActivity restarted = start();
        assertEquals("console.log('patched');", served(restarted, "/app.js"));
        assertFalse(roseNative(restarted).applyUpdate());
    }

    @Test
    public void refusesBadBodiesAndManifestsNotNewerForALaterApkOrAnotherServer() throws Exception {
        String serverBase = bundled.getString("serverBase");
        publish("2026.09.01", 0, serverBase, "app.js", APP, false);
        // Overwrites the published body after publish, so its hash no longer matches the manifest
        // row.
        host.files.put("files/" + sha256(APP) + ".gz", "console.log('tamper');".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        assertTrue(roseNative(activity).applyUpdate());
        waitFor(() -> logged("update failed"));
        // After the failure, the bridge still serves the bundled app.js rather than any partial
        // patch.
        assertTrue(served(activity, "/app.js").contains("RoseNative.applyUpdate()"));

        publish("2026.08.01", 0, serverBase, "app.js", APP, false);
        // An older build is refused even though every other field is valid.
        assertFalse(roseNative(start()).applyUpdate());
        publish("2026.09.01", RosePatcher.APK_LEVEL + 1, serverBase, "app.js", APP, false);
        assertFalse(roseNative(start()).applyUpdate());
        publish("2026.09.01", 0, "wss://other.invalid/", "app.js", APP, false);
        assertFalse(roseNative(start()).applyUpdate());
    }
}
