/*
 * Robolectric tests of the RoseDataCache plugin, driven through the bridge against a loopback
 * Host. configure points the plugin at the host; resolve downloads a path into an encrypted vault
 * under files/rosevault and returns a local _rosecache URL; the WebViewClient then serves
 * decrypted bytes from that URL, with Range support. Prefetch reads rose-manifest.json, takes
 * files from their encrypted copies, reports progress to a listener, and can pause, resume and
 * refetch changed versions. Other tests cover shared downloads, path checks, size-limit eviction,
 * clearing, shutdown during downloads and migration from older plain directories.
 */
package com.gardeza.app;

import static com.gardeza.app.AppHarness.*;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RoseDataCachePluginTest {
    private static final String CACHE = "RoseDataCache";
    /**
     * A fresh Host for each test, stopped afterwards so its port and threads are released.
     */
    private Host host;

    @Before
    public void serve() throws Exception {
        host = new Host();
    }

    @After
    public void stop() {
        host.close();
    }

    private static byte[] data(int length, int seed) {
        byte[] out = new byte[length];
        // Deterministic bytes that vary by seed, e.g. seed 1 gives 1, 32, 63, so files with
        // different seeds have different content.
        for (int i = 0; i < length; i++) out[i] = (byte) (i * 31 + seed);
        return out;
    }

    private static File vault(String key) {
        // Vault file names come from Vault.objectName of the upper-cased key, not from the path
        // itself.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "rosevault/" + RoseDataCachePlugin.Vault.objectName(key));
    }

    private MainActivity configured(String options) {
        MainActivity activity = start();
        // options is appended inside the object, so it must begin with a comma, e.g. ",limitMb:1".
        resolved(activity, CACHE, "configure", "{base:'" + host.url() + "',token:'t'" + options + "}");
        return activity;
    }

    /** Puts rose-manifest.json rows [path, size, version] on the host, each file as the host serves it. */
    private void manifest(String keyId, String low, Object... rows) throws Exception {
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < rows.length; i += 3) {
            String path = (String) rows[i];
            byte[] plain = (byte[]) rows[i + 1];
            String key = path.toUpperCase();
            host.files.put(path, plain);
            // Keys are the paths upper-cased, e.g. "data/a.png" becomes "DATA/A.PNG"; the
            // encrypted copy is made with the key's cipher at offset 0 and stored under enc/ plus
            // objectName(key).
            host.files.put("enc/" + RoseDataCachePlugin.Vault.objectName(key), RoseDataCachePlugin.Vault.cipherAt(key, 0).doFinal(plain));
            // Rows under low/ are served but left out of the main list; they appear only in the
            // textureLow text passed as low.
            if (!path.startsWith("low/")) files.append(files.length() > 0 ? "," : "").append("['").append(path).append("',").append(plain.length).append(",'").append(rows[i + 2]).append("']");
        }
        // textureLow is spliced in as raw text, or "null" for no low set; keyId is compared with
        // the vault's in the tests that follow.
        host.files.put("rose-manifest.json", ("{files:[" + files + "],enc:'enc/',keyId:'" + keyId + "',textureLow:" + low + "}").getBytes("UTF-8"));
    }

    /** Manifest rows for count small files named prefix + i + ".png", all at version 1. */
    private static Object[] rows(String prefix, int count) {
        Object[] rows = new Object[3 * count];
        for (int i = 0; i < count; i++) {
            rows[3 * i] = prefix + i + ".png";
            // Seeded by index, so each small file differs.
            rows[3 * i + 1] = data(10, i);
            rows[3 * i + 2] = "1";
        }
        return rows;
    }

    private static JSONObject prefetch(MainActivity activity, String listener, String state) {
        // Starts the prefetch, waits for a listener event with the wanted state, then returns the
        // status snapshot.
        resolved(activity, CACHE, "prefetchStart", "{}");
        waitFor(() -> events(listener).stream().anyMatch(e -> state.equals(e.optString("state"))));
        return resolved(activity, CACHE, "prefetchStatus", "{}");
    }

    @Test
    public void resolveDownloadsIntoTheVaultThenHits() throws Exception {
        byte[] png = data(1000, 1);
        host.files.put("data/a.png", png);
        MainActivity activity = configured("");
        // The first resolve misses and downloads; the URL uses the upper-cased key under
        // _rosecache.
        JSONObject miss = resolved(activity, CACHE, "resolve", "{path:'data/a.png'}");
        assertFalse(miss.getBoolean("hit"));
        assertEquals(activity.getBridge().getLocalUrl() + "/_rosecache/DATA/A.PNG", miss.getString("url"));
        // A leading slash and different case map to the same key, so this call is a hit.
        assertTrue(resolved(activity, CACHE, "resolve", "{path:'/Data/A.png'}").getBoolean("hit"));
        assertEquals(png.length, vault("DATA/A.PNG").length());
        // The stored size matches the plain size while the bytes differ, so the vault holds a
        // same-length encrypted form.
        assertFalse(Arrays.equals(png, Files.readAllBytes(vault("DATA/A.PNG").toPath())));
        JSONObject stats = resolved(activity, CACHE, "stats", "{}");
        assertEquals(1, stats.getInt("files"));
        assertEquals(1000, stats.getLong("bytes"));
    }

    @Test
    public void concurrentMissesShareOneDownload() {
        host.files.put("data/b.png", data(10, 2));
        // The 300 ms delay keeps the first download open while the second resolve arrives.
        host.delayMs = 300;
        MainActivity activity = configured("");
        String first = send(activity, CACHE, "resolve", "{path:'data/b.png'}");
        String second = send(activity, CACHE, "resolve", "{path:'data/b.png'}");
        assertFalse(await(first).optJSONObject("data").optBoolean("hit", true));
        assertFalse(await(second).optJSONObject("data").optBoolean("hit", true));
        // Both calls report a miss yet the host saw one request, so the second call waited on the
        // first download.
        assertEquals(1, host.requests("data/b.png"));
    }

    @Test
    public void resolveRejectsUnconfiguredMissingUnsafeAndFailedPaths() {
        MainActivity activity = start();
        // Before configure, every resolve is rejected with this message.
        assertEquals("cache is not configured", rejected(activity, CACHE, "resolve", "{path:'a.png'}"));
        resolved(activity, CACHE, "configure", "{base:'" + host.url() + "'}");
        assertEquals("resolve requires a path", rejected(activity, CACHE, "resolve", "{}"));
        // A path containing .. is refused before any request is made.
        assertEquals("refusing to cache path: a/../b", rejected(activity, CACHE, "resolve", "{path:'a/../b'}"));
        // A host 404 becomes a rejection naming the status and the path.
        assertEquals("HTTP 404 for missing.png", rejected(activity, CACHE, "resolve", "{path:'missing.png'}"));
    }

    @Test
    public void servesDecryptedBytesAndOneRange() throws Exception {
        byte[] ogg = data(100, 3);
        host.files.put("snd/s.ogg", ogg);
        MainActivity activity = configured("");
        String url = resolved(activity, CACHE, "resolve", "{path:'snd/s.ogg'}").getString("url");
        WebResourceResponse whole = request(activity, url, null);
        assertEquals("audio/ogg", whole.getMimeType());
        assertArrayEquals(ogg, body(whole));
        WebResourceResponse part = request(activity, url, "bytes=20-35");
        assertEquals(206, part.getStatusCode());
        // Range ends are inclusive: bytes 20-35 is 16 bytes, copyOfRange(20, 36), out of 100.
        assertEquals("bytes 20-35/100", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(ogg, 20, 36), body(part));
        // Offset 100 lies past the last byte, 99, so the response is 416.
        assertEquals(416, request(activity, url, "bytes=100-").getStatusCode());
        String local = activity.getBridge().getLocalUrl() + "/_rosecache/";
        assertEquals(404, request(activity, local + "snd/none.ogg", null).getStatusCode());
        // A path with .. under _rosecache gets the same 404 as an absent file.
        assertEquals(404, request(activity, local + "x/../snd/s.ogg", null).getStatusCode());
    }

    @Test
    public void prefetchFetchesTheProfileFromEncryptedCopies() throws Exception {
        byte[] png = data(300, 4);
        // With the vault's own keyId, data/a.png (300) and tex/t.png (200) make up the default
        // profile, 2 files and 500 bytes; the low set is left out.
        manifest(RoseDataCachePlugin.Vault.keyId(), "{root:'low/',files:[['low/tex/t.png',50,'1']]}",
                "data/a.png", png, "1", "tex/t.png", data(200, 5), "1", "low/tex/t.png", data(50, 6), "1");
        MainActivity activity = configured("");
        String progress = listen(activity, CACHE, "prefetch");
        JSONObject status = prefetch(activity, progress, "done");
        assertEquals(2, status.getInt("doneFiles"));
        assertEquals(2, status.getInt("totalFiles"));
        assertEquals(500, status.getLong("doneBytes"));
        assertEquals(500, status.getLong("totalBytes"));
        // No plain request shows the encrypted copy was used, and no request for the low copy
        // shows the low set was skipped.
        assertEquals(0, host.requests("data/a.png"));
        assertEquals(0, host.requests("enc/" + RoseDataCachePlugin.Vault.objectName("LOW/TEX/T.PNG")));
        // Lowercase paths under _rosecache still reach the upper-cased key.
        assertArrayEquals(png, body(request(activity, activity.getBridge().getLocalUrl() + "/_rosecache/data/a.png", null)));
    }

    @Test
    public void lowProfileTakesTheLowSetByNaturalPathsWhenTheKeyDiffers() throws Exception {
        // With keyId "other", textures:'low' swaps tex/t.png (200) for low/tex/t.png (50), so the
        // total is 300 + 50 = 350 bytes.
        manifest("other", "{root:'low/',files:[['low/tex/t.png',50,'1']]}",
                "data/a.png", data(300, 4), "1", "tex/t.png", data(200, 5), "1", "low/tex/t.png", data(50, 6), "1");
        MainActivity activity = configured(",textures:'low'");
        JSONObject status = prefetch(activity, listen(activity, CACHE, "prefetch"), "done");
        assertEquals(350, status.getLong("totalBytes"));
        // Files come from their natural paths: the low texture once, the full texture never, and
        // no enc/ copy at all.
        assertEquals(1, host.requests("low/tex/t.png"));
        assertEquals(0, host.requests("tex/t.png"));
        assertEquals(0, host.requests("enc/" + RoseDataCachePlugin.Vault.objectName("DATA/A.PNG")));
    }

    @Test
    public void prefetchIsUnavailablePausesAndRefetchesChangedFiles() throws Exception {
        MainActivity activity = configured("");
        // No manifest is on the host yet, so the status reads unavailable.
        assertEquals("unavailable", resolved(activity, CACHE, "prefetchStatus", "{}").getString("state"));
        Object[] rows = rows("f", 6);
        manifest(RoseDataCachePlugin.Vault.keyId(), "null", rows);
        // 500 ms per request keeps downloads in flight, so the pause lands before the run ends.
        host.delayMs = 500;
        String progress = listen(activity, CACHE, "prefetch");
        resolved(activity, CACHE, "prefetchStart", "{}");
        assertEquals("paused", resolved(activity, CACHE, "prefetchPause", "{}").getString("state"));
        // Downloads already under way still finish after the pause; the test waits for doneFiles
        // to reach 4 while the state stays paused.
        waitFor(() -> resolved(activity, CACHE, "prefetchStatus", "{}").optInt("doneFiles") == 4);
        assertEquals("paused", resolved(activity, CACHE, "prefetchStatus", "{}").getString("state"));
        host.delayMs = 0;
        // Without the delay, a fresh start completes the remaining files, for 6 done.
        assertEquals(6, prefetch(activity, progress, "done").getInt("doneFiles"));

        // rows[2] is f0.png's version, so raising it to "2" marks only that file as changed.
        rows[2] = "2";
        manifest(RoseDataCachePlugin.Vault.keyId(), "null", rows);
        // A second activity on the same files dir reconfigures and reads the vault the first one
        // left.
        MainActivity restarted = configured("");
        String again = listen(restarted, CACHE, "prefetch");
        // Only f0.png is stale, so 5 of 6 already count as done before the start.
        assertEquals(5, resolved(restarted, CACHE, "prefetchStatus", "{}").getInt("doneFiles"));
        assertEquals(6, prefetch(restarted, again, "done").getInt("doneFiles"));
        // f0's encrypted copy was fetched twice in all and f1's once, so only the changed file was
        // refetched.
        assertEquals(2, host.requests("enc/" + RoseDataCachePlugin.Vault.objectName("F0.PNG")));
        assertEquals(1, host.requests("enc/" + RoseDataCachePlugin.Vault.objectName("F1.PNG")));
    }

    @Test
    public void destroyDuringDownloadsStartsNoMoreWork() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected rather than crashing the run; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            manifest(RoseDataCachePlugin.Vault.keyId(), "null", rows("g", 10));
            // 1,100,000 bytes is larger than the 1 MB limit configured below.
            host.files.put("big.png", data(1_100_000, 9));
            host.delayMs = 500;
            ActivityController<MainActivity> app = launch();
            resolved(app.get(), CACHE, "configure", "{base:'" + host.url() + "',limitMb:1}");
            resolved(app.get(), CACHE, "prefetchStart", "{}");
            send(app.get(), CACHE, "resolve", "{path:'big.png'}");
            // Destroy comes only after the big download has reached the host, while prefetch and
            // resolve are both in flight.
            waitFor(() -> host.requests("big.png") == 1);
            app.pause().stop().destroy();
            // 1.5 s gives the delayed responses time to arrive after destroy, so any thread that
            // then fails lands in crashes.
            Thread.sleep(1500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void clearRemovesFilesAndIndex() throws Exception {
        manifest(RoseDataCachePlugin.Vault.keyId(), "null", "data/a.png", data(300, 4), "1");
        MainActivity activity = configured("");
        prefetch(activity, listen(activity, CACHE, "prefetch"), "done");
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rosevault");
        // The index file exists after prefetch, so clear has both files and an index to remove.
        assertTrue(new File(root, ".index.json").isFile());
        JSONObject stats = resolved(activity, CACHE, "clear", "{}");
        assertEquals(0, stats.getInt("files"));
        assertEquals(0, stats.getLong("bytes"));
        // clear removes the whole rosevault directory, and prefetch progress resets to 0.
        assertFalse(root.exists());
        assertEquals(0, resolved(activity, CACHE, "prefetchStatus", "{}").getInt("doneFiles"));
    }

    @Test
    public void limitEvictsTheLeastRecentlyTouchedDownTo90Percent() throws Exception {
        // Three files of 400,000 bytes each: two of them fit the 1 MB limit, all three do not.
        for (String name : new String[] {"a", "b", "c"}) host.files.put(name + ".png", data(400_000, name.charAt(0)));
        MainActivity activity = configured(",limitMb:1");
        resolved(activity, CACHE, "resolve", "{path:'a.png'}");
        resolved(activity, CACHE, "resolve", "{path:'b.png'}");
        long now = System.currentTimeMillis();
        // Back-dating sets the touch order: A three days old, B two days old.
        assertTrue(vault("A.PNG").setLastModified(now - 3 * 86_400_000L));
        assertTrue(vault("B.PNG").setLastModified(now - 2 * 86_400_000L));
        // Resolving a again refreshes its touch, which leaves b as the oldest.
        assertTrue(resolved(activity, CACHE, "resolve", "{path:'a.png'}").getBoolean("hit"));
        resolved(activity, CACHE, "resolve", "{path:'c.png'}");
        // Adding c makes 1,200,000 bytes; dropping b leaves 800,000, under 90 percent of 1 MB.
        waitFor(() -> resolved(activity, CACHE, "stats", "{}").optLong("bytes") == 800_000);
        assertFalse(vault("B.PNG").exists());
        assertTrue(vault("A.PNG").exists() && vault("C.PNG").exists());
    }

    @Test
    public void firstConfigureMigratesTheOldPlainCache() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        byte[] old = data(64, 7);
        File plain = new File(files, "rosedata/data/m.png");
        // Sets up an old plain file under rosedata and an empty rosecache dir; configure is
        // expected to migrate the file and remove both dirs.
        assertTrue(plain.getParentFile().mkdirs() && new File(files, "rosecache").mkdirs());
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write(old);
        }
        MainActivity activity = configured("");
        // Migration finishes in the background, so the test waits until stats counts the file.
        waitFor(() -> resolved(activity, CACHE, "stats", "{}").optInt("files") == 1);
        assertFalse(new File(files, "rosedata").exists() || new File(files, "rosecache").exists());
        assertArrayEquals(old, body(request(activity, activity.getBridge().getLocalUrl() + "/_rosecache/data/m.png", null)));
    }
}
