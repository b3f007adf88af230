package com.gardeza.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps downloaded game data in an app-private, encrypted cache (the vault) and
 * serves it back to the WebView under /_rosecache/. Files are fetched on demand
 * through resolve() or all at once by the prefetch, which follows the remote
 * rose-manifest.json.
 */
@CapacitorPlugin(name = "RoseDataCache")
public class RoseDataCachePlugin extends Plugin {

    private static final String CACHE_DIR = "rosevault";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int COPY_BUFFER = 65536;
    private static final int DOWNLOAD_THREADS = 6;
    /** Leftover directory of an older cache; deleted outright */
    private static final String TEST_CACHE_DIR = "rosecache";
    /** lastModified() is refreshed at most once per this interval */
    private static final long TOUCH_INTERVAL_MS = 86400000L;
    private static final Map<String, String> MIME = new HashMap<>();

    static {
        MIME.put("ogg", "audio/ogg");
        MIME.put("wav", "audio/wav");
        MIME.put("mp3", "audio/mpeg");
        MIME.put("png", "image/png");
        MIME.put("jpg", "image/jpeg");
        MIME.put("jpeg", "image/jpeg");
    }

    private static final String MANIFEST_NAME = "rose-manifest.json";
    /** The vault directory: encrypted files under HMAC-derived names. */
    private File root;
    /** Remote base URL, always ending in '/'; empty until configured. */
    private volatile String base = "";
    /** Access token sent as the s query parameter; may be empty. */
    private volatile String token = "";
    /**
     * Zero means no size limit.
     */
    private volatile long limitBytes = 0L;

    /**
     * Running totals of the stored files, kept by download(), eviction and scan().
     */
    private final AtomicLong totalBytes = new AtomicLong(0L);
    private final AtomicInteger fileCount = new AtomicInteger(0);
    private final AtomicBoolean scanned = new AtomicBoolean(false);
    /**
     * Set while enforceLimit() runs.
     */
    private final AtomicBoolean evicting = new AtomicBoolean(false);
    /** Downloads in flight by key, with the resolve() calls waiting for each */
    private final Map<String, List<PluginCall>> pending = new HashMap<>();
    /** resolve() downloads in progress; prefetch workers wait while it is non-zero */
    private final AtomicInteger demandActive = new AtomicInteger(0);
    private static final String SERVE_PREFIX = "/_rosecache/";
    private static final String PART_SUFFIX = ".part";
    private static final String MIGRATE_SUFFIX = ".mig";
    /** Plain cache of older versions, migrated into the vault by configure() */
    private static final String OLD_CACHE_DIR = "rosedata";
    /** Verify index, kept inside root; dot-files are never counted, evicted or served */
    private static final String INDEX_NAME = ".index.json";

    /** Parallel prefetch downloads */
    private static final int PREFETCH_THREADS = 4;
    /** Minimum gap between non-forced progress events */
    private static final long PROGRESS_INTERVAL_MS = 500L;
    /** Demand downloads for resolve() */
    private ExecutorService downloads;
    /** Index, manifest and cleanup work, one task at a time */
    private ExecutorService housekeeping;
    /**
     * Prefetch downloads run on their own pool, so they never occupy demand-download threads.
     */
    private ExecutorService prefetchPool;
    /** WebView User-Agent, looked up once in load() */
    private volatile String userAgent;

    @Override
    public void load() {
        root = new File(getContext().getFilesDir(), CACHE_DIR);
        downloads = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
        // One thread serialises index, manifest and cleanup work; the ordering above depends on
        // it.
        housekeeping = Executors.newSingleThreadExecutor();
        prefetchPool = Executors.newFixedThreadPool(PREFETCH_THREADS);
        try {
            // Looked up once and reused for every request
            userAgent = WebSettings.getDefaultUserAgent(getContext());
        } catch (Throwable t) {
            userAgent = null;  // fall back to the platform default User-Agent
        }
    }

    /**
     * Sets the remote base URL, access token, size limit and texture profile.
     * { base, token, limitMb?, textures? }.
     */
    @PluginMethod
    public void configure(PluginCall call) {
        String configuredBase = call.getString("base");
        if (configuredBase == null || configuredBase.isEmpty()) {
            call.reject("configure requires an absolute base URL");
            return;
        }
        // download() and loadManifest() append paths directly to base, so it must end in '/'.
        if (!configuredBase.endsWith("/")) configuredBase = configuredBase + "/";
        base = configuredBase;
        String configuredToken = call.getString("token");
        token = configuredToken != null ? configuredToken : "";
        Integer limitMb = call.getInt("limitMb");
        // The long cast avoids int overflow: 4096 MB is 4294967296 bytes. Zero or a negative value
        // means no limit.
        limitBytes = (limitMb != null && limitMb > 0) ? (long) limitMb * 1024 * 1024 : 0L;
        String profile = call.getString("textures");
        // Other values are ignored, and an unchanged profile triggers no remeasure.
        if (("low".equals(profile) || "full".equals(profile)) && !profile.equals(textureProfile)) {
            textureProfile = profile;
            profileChanged();
        }
        // The startup work runs once per plugin instance, on the first configure().
        if (scanned.compareAndSet(false, true)) {
            housekeeping.execute(new Runnable() {
                @Override public void run() {
                    // Migrate the old layout first, so the scan below counts its files
                    migrateOldCache();
                    scan();
                    loadIndex();
                    enforceLimit();
                }
            });
        }
        // Answered before the queued scan has run, so the counts may still be zero.
        call.resolve(stats());
    }

    /**
     * { path } -> { url, hit }: a local URL for the file, downloading it first
     * on a miss.
     */
    @PluginMethod
    public void resolve(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("resolve requires a path");
            return;
        }
        if (base.isEmpty()) { call.reject("cache is not configured"); return; }
        final String rel = relativePath(path);
        if (rel == null) {
            call.reject("refusing to cache path: " + path);
            return;
        }
        // Case-folded, so requests that differ only in case share one stored file and one
        // download.
        final String key = keyOf(rel);

        File hit = new File(root, Vault.objectName(key));
        // A hit needs a non-empty file that matches the manifest
        if (hit.isFile() && hit.length() > 0 && isCurrent(key, hit.length())) {
            touch(hit);
            JSObject out = new JSObject();
            out.put("url", localUrl(key));
            out.put("hit", true);
            call.resolve(out);
            return;
        }

        // Concurrent misses for one key share a single download
        synchronized (pending) {
            List<PluginCall> settle = pending.get(key);
            if (settle != null) {
                // Already in flight for this key: the leader's result answers both
                settle.add(call);
                return;
            }
            settle = new ArrayList<PluginCall>();
            settle.add(call);
            pending.put(key, settle);
        }
        downloads.execute(new Runnable() {
            @Override public void run() {
                File out = null;
                String reason = null;
                // Counts as foreground demand: prefetch workers wait while it is non-zero
                demandActive.incrementAndGet();
                try { out = fetchInto(key, rel); }
                catch (Throwable t) { reason = t.getMessage() != null ? t.getMessage() : t.toString(); }
                finally { demandActive.decrementAndGet(); }
                // Runs for failures too, so every waiter is answered and the key is freed for a
                // new download.
                settleWaiters(key, out, reason);
                // Eviction is only scheduled after a successful download pushes the total over the
                // limit. It runs on the housekeeping thread, unless handleOnDestroy() has shut it.
                if (out != null && limitBytes > 0 && totalBytes.get() > limitBytes
                        && !housekeeping.isShutdown()) {
                    housekeeping.execute(new Runnable() {
                        @Override public void run() { enforceLimit(); }
                    });
                }
            }
        });
    }

    /** Resolves or rejects every call waiting on the download of key */
    private void settleWaiters(final String key, final File out, final String reason) {
        final List<PluginCall> settle;
        synchronized (pending) {
            // Removing the list under the lock ends the sharing: a call arriving afterwards starts
            // a new download.
            settle = pending.remove(key);
        }
        // A prefetch download registers an empty list, so there may be no one waiting.
        if (settle == null || settle.isEmpty()) return;
        final String url = (out != null) ? localUrl(key) : null;
        final String failure = (reason != null) ? reason : "download failed";
        runOnUi(new Runnable() {
            @Override public void run() {
                for (PluginCall waiter : settle) {
                    if (url != null) {
                        JSObject resolved = new JSObject();
                        resolved.put("url", url);
                        resolved.put("hit", false);
                        waiter.resolve(resolved);
                    } else {
                        waiter.reject(failure);
                    }
                }
            }
        });
    }

    @PluginMethod
    public void stats(PluginCall call) {
        call.resolve(stats());
    }

    /**
     * Deletes everything in the cache, discards the verify index and the
     * loaded manifest, and pauses a running prefetch.
     */
    @PluginMethod
    public void clear(PluginCall call) {
        synchronized (this) {
            // Pausing first stops pumpPrefetch() from starting more files; workers in flight still
            // finish.
            if ("running".equals(prefetchState)) prefetchState = "paused";
            todo.clear();
        }
        housekeeping.execute(new Runnable() {
            @Override public void run() {
                // Runs after queued housekeeping work. Deleting root also removes the index file.
                deleteTree(root);
                totalBytes.set(0L);
                fileCount.set(0);
                // Emptied rather than set to null, so files fetched from now on are still indexed
                // and loadIndex() does not reread.
                index = new HashMap<>();
                indexDirty = false;
                synchronized (RoseDataCachePlugin.this) {
                    // Dropping the manifest makes the next withManifest() fetch and measure
                    // afresh.
                    manifest = null;
                    manifestLoaded = false;
                    prefetchState = "idle";
                }
                runOnUi(new Runnable() { @Override public void run() { call.resolve(stats()); } });
            }
        });
    }

    // --- Prefetch --------------------------------------------------------
    // The state machine is "idle", "checking", "running", "paused", "done",
    // and "unavailable".

    /** The manifest keyed by keyOf(path); null until loaded. */
    private volatile Map<String, Entry> manifest = null;
    /**
     * Bytes of the current profile's files after measure().
     */
    private volatile long manifestTotal = 0L;
    /** Remote prefix of the encrypted copies, or null when the manifest has
     *  none or its keyId does not match this build's key. */
    private volatile String encPrefix = null;
    private volatile int manifestFiles = 0;
    /** Key prefix of the low-resolution texture set, or null when the
     *  manifest has none. */
    private volatile String textureLowRoot = null;
    /** "full" or "low": which texture set is downloaded. */
    private volatile String textureProfile = "full";
    /** Set when the profile changes while the manifest is loading. */
    private boolean profileDirty = false;
    /** Manifest hash each stored file was fetched for, by key; null until
     *  loaded from .index.json. */
    private volatile Map<String, String> index = null;
    /**
     * Set when the index has changes not yet written.
     */
    private volatile boolean indexDirty = false;

    /** idle / checking / running / paused / done / unavailable */
    private String prefetchState = "idle";
    /**
     * Progress of the current run, in manifest bytes and files.
     */
    private long doneBytes = 0L;
    private int doneFiles = 0;
    private int failed = 0;

    /** Keys left to fetch, in manifest order */
    private final ArrayDeque<String> todo = new ArrayDeque<>();
    /**
     * Prefetch downloads started and not yet reported back; at most PREFETCH_THREADS.
     */
    private int prefetchInFlight = 0;
    private long lastEmit = 0L;
    /**
     * True once the manifest is loaded and measured for the current profile.
     */
    private boolean manifestLoaded = false;
    private final List<Runnable> manifestWaiters = new ArrayList<>();
    /**
     * Set while a load is queued or running.
     */
    private boolean manifestLoading = false;

    /** Sends a "prefetch" event, throttled unless forced */
    private void emitProgress(boolean force) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Forced events skip the 500 ms throttle but still reset it.
            if (!force && now - lastEmit < PROGRESS_INTERVAL_MS) return;
            lastEmit = now;
        }
        // Built outside the throttle lock, so it shows the state at the time it is read.
        final JSObject status = prefetchStatusObject();
        runOnUi(new Runnable() { @Override public void run() { notifyListeners("prefetch", status); } });
    }

    /** Current prefetch progress; loads the manifest first if needed. */
    @PluginMethod
    public void prefetchStatus(PluginCall call) {
        withManifest(new Runnable() {
            @Override public void run() { resolveOnUi(call, prefetchStatusObject()); }
        });
    }

    /**
     * Starts or resumes downloading every manifest file of the current
     * texture profile.
     */
    @PluginMethod
    public void prefetchStart(PluginCall call) {
        withManifest(new Runnable() {
            @Override public void run() {
                boolean kick = false;
                synchronized (RoseDataCachePlugin.this) {
                    // A running or finished prefetch is left alone. Otherwise the failure count
                    // restarts at zero.
                    if (manifestLoaded
                            && !"running".equals(prefetchState) && !"done".equals(prefetchState)) {
                        prefetchState = "running";
                        failed = 0;        // failures are counted afresh
                        kick = true;
                    }
                }
                if (kick) {
                    emitProgress(true);
                    pumpPrefetch();
                }
                resolveOnUi(call, prefetchStatusObject());
            }
        });
    }

    /** Pauses the prefetch; files already in flight still finish */
    @PluginMethod
    public void prefetchPause(PluginCall call) {
        synchronized (this) {
            if ("running".equals(prefetchState)) prefetchState = "paused";
        }
        emitProgress(true);
        // Writes the index entries recorded so far, queued on housekeeping like every save.
        housekeeping.execute(new Runnable() {
            @Override public void run() { saveIndex(); }
        });
        call.resolve(prefetchStatusObject());
    }

    private synchronized JSObject prefetchStatusObject() {
        JSObject out = new JSObject();
        out.put("state", prefetchState);
        out.put("totalBytes", manifestTotal);
        out.put("doneBytes", doneBytes);
        out.put("totalFiles", manifest != null ? manifestFiles : 0);
        out.put("doneFiles", doneFiles);
        out.put("failed", failed);
        return out;
    }

    /** Runs then on the housekeeping thread once the manifest is loaded and
     *  measured, loading it first if needed */
    private void withManifest(final Runnable then) {
        synchronized (this) {
            // Even when the manifest is loaded, then runs on the housekeeping thread, after any
            // queued index or cleanup work.
            if (manifestLoaded) {
                housekeeping.execute(then);
                return;
            }
            manifestWaiters.add(then);
            // Only the first caller starts a load; later callers queue behind it.
            if (manifestLoading) return;
            manifestLoading = true;
            prefetchState = "checking";
        }
        housekeeping.execute(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                try {
                    loadIndex();
                    loadManifest();
                    measure();
                    // A profile change during the load is measured again here
                    while (takeProfileDirty()) {
                        synchronized (RoseDataCachePlugin.this) {
                            prefetchState = "checking";
                        }
                        measure();
                    }
                    ok = true;
                } catch (Throwable t) {
                    ok = false;
                }
                List<Runnable> waiters;
                synchronized (RoseDataCachePlugin.this) {
                    manifestLoading = false;
                    // If the profile changed after the loop's last check, the manifest stays
                    // unloaded so the next caller measures again.
                    manifestLoaded = ok && !profileDirty;
                    profileDirty = false;
                    // Waiters still run on failure. They see manifestLoaded false, so
                    // prefetchStart() does nothing and the status reports unavailable.
                    if (!ok) prefetchState = "unavailable";
                    waiters = new ArrayList<>(manifestWaiters);
                    manifestWaiters.clear();
                }
                for (Runnable waiter : waiters) {
                    // Waiters run on this housekeeping thread, outside the lock.
                    waiter.run();
                }
                if (ok) emitProgress(true);
            }
        });
    }

    /** Downloads and parses rose-manifest.json: rows of [path, size, hash],
     *  an optional textureLow set and the encrypted copies' prefix */
    private void loadManifest() throws Exception {
        if (base.isEmpty()) {
            throw new IOException("cache is not configured");
        }
        // The t parameter changes on every request, so no cached copy of the manifest is returned.
        String url = base + MANIFEST_NAME + "?t=" + System.currentTimeMillis();
        if (!token.isEmpty()) url += "&s=" + Uri.encode(token);
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + MANIFEST_NAME);
            }
            // Sized up front for a large manifest; it still grows past 4 MiB if needed.
            ByteArrayOutputStream body = new ByteArrayOutputStream(4 * 1024 * 1024);
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[COPY_BUFFER];
                int read;
                while ((read = in.read(buf)) >= 0) {
                    body.write(buf, 0, read);
                }
            } finally {
                closeQuietly(in);
            }
            JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            JSONArray files = json.getJSONArray("files");
            JSONObject low = json.optJSONObject("textureLow");
            String lowRoot = (low != null) ? low.optString("root", "") : "";
            JSONArray lowFiles = (low != null && !lowRoot.isEmpty()) ? low.optJSONArray("files") : null;
            int lowCount = (lowFiles != null) ? lowFiles.length() : 0;
            Map<String, Entry> map = new LinkedHashMap<>((files.length() + lowCount) * 2);
            long total = 0L;
            // The low texture set follows the main list
            for (int i = 0; i < files.length() + lowCount; i++) {
                JSONArray row = (i < files.length())
                        ? files.getJSONArray(i) : lowFiles.getJSONArray(i - files.length());
                String rel = relativePath(row.getString(0));
                long size = row.getLong(1);
                // Rows with refused paths or non-positive sizes are left out of both the map and
                // the total.
                if (rel != null && size > 0L) {
                    map.put(keyOf(rel), new Entry(rel, size, row.getString(2)));
                    total += size;
                }
            }
            // Kept in key form so it can be matched as a prefix of keys.
            textureLowRoot = lowRoot.isEmpty() ? null : keyOf(lowRoot);
            manifest = map;
            manifestTotal = total;
            String enc = json.optString("enc", "");
            // The encrypted copies are only usable when made with this build's key
            if (enc.isEmpty() || !Vault.keyId().equals(json.optString("keyId", ""))) {
                enc = null;
            }
            encPrefix = enc;
        } finally {
            conn.disconnect();
        }
    }

    /** Splits the profile's manifest files into those already stored and
     *  current, and those left to fetch */
    private void measure() {
        Map<String, Entry> map = manifest;
        String lowRoot = textureLowRoot;
        boolean lowProfile = "low".equals(textureProfile);
        ArrayDeque<String> left = new ArrayDeque<>();
        long bytes = 0L;
        int files = 0;
        long listedBytes = 0L;
        int listedFiles = 0;
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            if (!inDownload(map, e.getKey(), lowRoot, lowProfile)) {
                continue;
            }
            listedBytes += e.getValue().size;
            listedFiles++;
            File file = new File(root, Vault.objectName(e.getKey()));
            long length = file.isFile() ? file.length() : 0L;
            // length > 0 excludes missing files, which isCurrent() would accept when no index
            // entry or manifest comparison applies.
            if (length > 0L && isCurrent(e.getKey(), length)) {
                bytes += e.getValue().size;
                files++;
            } else {
                left.add(e.getKey());
            }
        }
        synchronized (this) {
            todo.clear();
            todo.addAll(left);
            doneBytes = bytes;
            doneFiles = files;
            // manifestTotal now covers only the profile's files, replacing the sum loadManifest()
            // took over every row.
            manifestTotal = listedBytes;
            manifestFiles = listedFiles;
            // Only a pending check is settled here; a paused or running state is left as it is.
            if ("checking".equals(prefetchState)) {
                prefetchState = left.isEmpty() ? "done" : "idle";
            }
        }
        // Persists the size-based adoptions isCurrent() made during the pass.
        saveIndex();
    }

    /** The texture profile changed: the manifest is measured again, and a
     *  running prefetch restarts with the new file set */
    private void profileChanged() {
        boolean restart;
        synchronized (this) {
            // During a load, the loader remeasures on its own; see withManifest().
            if (manifestLoading) {
                profileDirty = true;
                return;
            }
            restart = "running".equals(prefetchState);
            if (restart) {
                prefetchState = "paused";
                todo.clear();
            }
            // Forces the next withManifest() to reload and remeasure for the new profile.
            manifestLoaded = false;
        }
        // An idle or paused run picks up the new set at its next start.
        if (!restart) return;
        withManifest(new Runnable() {
            @Override public void run() {
                boolean kick = false;
                synchronized (RoseDataCachePlugin.this) {
                    if (manifestLoaded
                            && !"running".equals(prefetchState) && !"done".equals(prefetchState)) {
                        prefetchState = "running";
                        failed = 0;
                        kick = true;
                    }
                }
                if (kick) {
                    emitProgress(true);
                    pumpPrefetch();
                }
            }
        });
    }

    private synchronized boolean takeProfileDirty() {
        boolean dirty = profileDirty;
        profileDirty = false;
        return dirty;
    }

    /** Whether the profile downloads key: "full" skips the low set, "low"
     *  takes it in place of the files it replaces */
    private static boolean inDownload(Map<String, Entry> map, String key, String lowRoot, boolean lowProfile) {
        // Without a low set every file is downloaded.
        if (lowRoot == null) return true;
        // With lowRoot LOW/, the key LOW/TEX/A.PNG is taken only by the low profile.
        if (key.startsWith(lowRoot)) return lowProfile;
        // TEX/A.PNG is skipped only by the low profile, and only when LOW/TEX/A.PNG is listed.
        return !(lowProfile && map.containsKey(lowRoot + key));
    }

    // --- File delivery ------------------------------------------------------

    /**
     * Starts prefetch workers up to PREFETCH_THREADS; when the queue is empty
     * and nothing is in flight, the run ends.
     */
    private void pumpPrefetch() {
        while (true) {
            final String key;
            synchronized (this) {
                // Stops when paused, cleared or finished. Workers already running still complete
                // and call back here.
                if (!"running".equals(prefetchState)) return;
                if (prefetchInFlight >= PREFETCH_THREADS) return;
                key = todo.poll();
                if (key == null) {
                    // The run ends only when the last in-flight worker has reported back.
                    if (prefetchInFlight != 0) return;
                    // Any failure leaves the run paused rather than done, so a later start retries
                    // the failed keys.
                    prefetchState = failed > 0 ? "paused" : "done";
                    // Failures force a fresh manifest check on the next start
                    if (failed > 0) manifestLoaded = false;
                } else {
                    prefetchInFlight++;
                }
            }
            if (key == null) {
                // Queued on housekeeping, so the save is ordered with clearing.
                housekeeping.execute(new Runnable() {
                    @Override public void run() { saveIndex(); }
                });
                emitProgress(true);
                return;
            }
            final Entry entry = manifest.get(key);
            prefetchPool.execute(new Runnable() {
                @Override public void run() {
                    boolean ok = false;
                    try {
                        // Wait while resolve() downloads are running
                        while (demandActive.get() > 0) {
                            Thread.sleep(100L);
                        }
                        File existing = new File(root, Vault.objectName(key));
                        long length = existing.isFile() ? existing.length() : 0L;
                        // Checked again because resolve() may have stored the file since
                        // measure().
                        if (length > 0 && isCurrent(key, length)) {
                            // Already stored and current
                            ok = true;
                        } else {
                            fetchKeyForPrefetch(key, entry.path);
                            ok = true;
                        }
                    } catch (Throwable t) {
                        // An interrupt from handleOnDestroy() ends here as a failure.
                        ok = false;
                    }
                    synchronized (RoseDataCachePlugin.this) {
                        prefetchInFlight--;
                        if (ok) {
                            // Counted with the manifest size, so doneBytes is comparable with
                            // totalBytes in the status.
                            doneBytes += entry.size;
                            doneFiles++;
                        } else {
                            failed++;
                        }
                    }
                    emitProgress(false);
                    // Each finishing worker refills its slot, keeping up to PREFETCH_THREADS
                    // downloads running.
                    pumpPrefetch();
                }
            });
        }
    }

    /** Waits until no other download of key is pending, then downloads it;
     *  resolve() calls arriving meanwhile share the result */
    private void fetchKeyForPrefetch(final String key, String urlRel) throws Exception {
        while (true) {
            synchronized (pending) {
                // An empty list claims the key, so resolve() calls for it join this download
                // instead of starting their own. While another download holds the key, it is
                // polled every 100 ms.
                if (!pending.containsKey(key)) { pending.put(key, new ArrayList<PluginCall>()); break; }
            }
            Thread.sleep(100L);
        }
        File out = null;
        String reason = null;
        // Only IOException messages reach the waiters. Other failures still propagate, and the
        // waiters are rejected with "download failed".
        try { out = fetchInto(key, urlRel); }
        catch (IOException err) {
            reason = err.getMessage() != null ? err.getMessage() : err.toString();
            throw err;
        }
        finally { settleWaiters(key, out, reason); }
    }

    /** Whether a stored file of this length is the manifest's current version;
     *  files outside the manifest always count as current */
    private boolean isCurrent(String key, long length) {
        Map<String, Entry> map = manifest;
        Map<String, String> idx = index;
        Entry entry = (map != null) ? map.get(key) : null;
        // Without a manifest entry or a loaded index there is nothing to compare against, so the
        // file is kept.
        if (entry == null || idx == null) return true;
        synchronized (idx) {
            String known = idx.get(key);
            if (known != null) {
                // A changed manifest hash outdates the file even when its size is the same.
                return known.equals(entry.hash);
            }
            // Not indexed yet: an exact size is taken as current and recorded
            if (length == entry.size) {
                // Under CTR the stored length equals the plain length, so the manifest size
                // applies to the encrypted file.
                idx.put(key, entry.hash);
                indexDirty = true;
                return true;
            }
            return false;
        }
    }

    /** Downloads key and records in the index which manifest version it is */
    private File fetchInto(String key, String urlRel) throws IOException {
        // Files outside the manifest are stored but never indexed.
        File fetched = download(key, urlRel);
        Map<String, Entry> map = manifest;
        Map<String, String> idx = index;
        Entry entry = (map != null) ? map.get(key) : null;
        if (entry != null && idx != null) {
            synchronized (idx) {
                // A size other than the manifest's drops the record, so the next check falls back
                // to comparing sizes.
                if (fetched.length() == entry.size) {
                    idx.put(key, entry.hash);
                } else {
                    idx.remove(key);
                }
                indexDirty = true;
            }
        }
        return fetched;
    }

    // --- Verify index --------------------------------------------------------
    // The index records the manifest hash each file was stored for, so the
    // files need not be reread to check that they are current.

    private void loadIndex() {
        if (index != null) return;
        Map<String, String> loaded = new HashMap<>();
        File f = new File(root, INDEX_NAME);
        if (f.isFile()) {
            try {
                InputStream in = new FileInputStream(f);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try { byte[] b = new byte[COPY_BUFFER]; int r; while ((r = in.read(b)) >= 0) out.write(b, 0, r); }
                finally { closeQuietly(in); }
                JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    loaded.put(k, json.getString(k));
                }
            } catch (Throwable e) {
                loaded.clear();   // a broken index is an empty one
            }
        }
        index = loaded;
    }

    private void saveIndex() {
        Map<String, String> loaded = index;
        if (loaded == null || !indexDirty) return;
        String json;
        // The flag is cleared inside the lock that also guards changes. A change after the
        // snapshot sets it again and is written on the next save.
        synchronized (loaded) {
            json = new JSONObject(loaded).toString();
            indexDirty = false;
        }
        File f = new File(root, INDEX_NAME);
        // The index is written to a temporary file and renamed, so a half-written file never
        // replaces it. Both names start with a dot and stay out of counts, eviction and serving.
        File part = new File(root, INDEX_NAME + ".tmp");
        try {
            if (!root.isDirectory()) root.mkdirs();
            OutputStream out = new FileOutputStream(part);
            try { out.write(json.getBytes(StandardCharsets.UTF_8)); }
            finally { closeQuietly(out); }
            if (!part.renameTo(f)) indexDirty = true;   // retried on the next save
        } catch (IOException e) {
            indexDirty = true;
        }
    }

    /** Runs on the UI thread, or directly when there is no activity */
    private void runOnUi(Runnable action) {
        Activity activity = getActivity();
        if (activity == null) {
            // In that case the action runs on the calling thread.
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    private void resolveOnUi(final PluginCall call, final JSObject out) {
        runOnUi(new Runnable() { @Override public void run() { call.resolve(out); } });
    }

    @Override
    protected void handleOnPause() {
        // Queued on housekeeping so the save is ordered with index loading and clearing.
        if (housekeeping != null) housekeeping.execute(new Runnable() {
            @Override public void run() { saveIndex(); }
        });
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        // A running prefetch is paused first, so workers finishing after the shutdown start no
        // more work.
        synchronized (this) {
            if ("running".equals(prefetchState)) prefetchState = "paused";
        }
        // Interrupts running work; prefetch workers asleep in their waits end as failures.
        if (downloads != null) downloads.shutdownNow();
        if (prefetchPool != null) prefetchPool.shutdownNow();
        if (housekeeping != null) housekeeping.shutdownNow();
        super.handleOnDestroy();
    }

    // --- Maintenance ----------------------------------------------------------

    private JSObject stats() {
        JSObject out = new JSObject();
        out.put("dir", (root != null) ? root.getAbsolutePath() : null);
        out.put("files", fileCount.get());
        out.put("bytes", totalBytes.get());
        out.put("limitBytes", limitBytes);
        out.put("scanned", scanned.get());
        return out;
    }

    /** Opens a connection with browser-like request headers */
    private HttpURLConnection open(String target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        conn.setRequestProperty("Sec-Fetch-Site", "cross-site");
        conn.setRequestProperty("Sec-Fetch-Mode", "cors");
        conn.setRequestProperty("Sec-Fetch-Dest", "empty");
        String ua = userAgent;
        if (ua != null) conn.setRequestProperty("User-Agent", ua);
        return conn;
    }

    /**
     * Streams a file to disk through a temporary file and a rename, so a torn
     * connection never leaves a short file under the final name. Files listed
     * in the manifest are fetched already encrypted from the enc prefix; any
     * other file is fetched by its natural path and encrypted while written.
     * @return the stored file; failures throw.
     */
    private File download(String key, String relativePath) throws IOException {
        File target = new File(root, Vault.objectName(key));
        File parent = target.getParentFile();
        // This also recreates root itself after clear() has deleted it.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("could not create " + parent);
        }
        File tmp = new File(target.getPath() + PART_SUFFIX);

        String enc = encPrefix;
        Map<String, Entry> map = manifest;
        // Only manifest files come from the enc prefix. They are fetched already encrypted, under
        // the same objectName as the local copy, and stored byte for byte.
        boolean fromEnc = (enc != null && map != null && map.containsKey(key));
        // Any other file is encrypted here from position 0, as migrateOldCache() does. Both kinds
        // therefore read back through cipherAt(key, start).
        Cipher legacy = fromEnc ? null : Vault.cipherAt(key, 0L);
        // The natural path keeps its original case and its slashes; other characters are
        // percent-encoded.
        String url = base + (fromEnc ? (enc + Vault.objectName(key))
                : Uri.encode(relativePath, "/"));
        // This URL has no other query part, hence '?'. The manifest URL uses '&' because its t
        // parameter comes first.
        if (!token.isEmpty()) url += "?s=" + Uri.encode(token);

        long bytes = 0;
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + relativePath);
            }
            InputStream in = conn.getInputStream();
            OutputStream stream = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[COPY_BUFFER];
                int read;
                while ((read = in.read(buf)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    byte[] chunk = (legacy != null) ? legacy.update(buf, 0, read)
                            : Arrays.copyOf(buf, read);
                    stream.write(chunk);
                    // Counts the bytes read. CTR output has the same length, so this is also the
                    // stored size.
                    bytes += read;
                }
                stream.flush();
            } finally {
                closeQuietly(stream);
                closeQuietly(in);
            }
        } finally {
            conn.disconnect();
        }

        // An empty body is refused, which keeps every stored file non-empty, as the hit test
        // requires.
        if (bytes <= 0) {
            tmp.delete();
            throw new IOException("empty body for " + relativePath);
        }

        // previous is -1 when no regular file is there, and the counters below then treat the
        // download as a new file.
        long previous = target.isFile() ? target.length() : -1L;
        boolean existed = target.exists();
        // The old file is deleted before the rename. Until the rename lands, the key reads as a
        // miss.
        if (existed && !target.delete()) {
            tmp.delete();
            throw new IOException("could not replace " + relativePath);
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("could not commit " + relativePath);
        }
        // A replacement adds only its size difference
        if (previous >= 0) {
            // Replacing 300 bytes with 500 adds 200 and leaves the file count unchanged.
            totalBytes.addAndGet(bytes - previous);
        } else {
            totalBytes.addAndGet(bytes);
            fileCount.incrementAndGet();
        }
        return target;
    }

    /** Recounts the cache from disk. Leftover .part and .mig files are
     *  deleted; dot-files such as the index are not counted. */
    private void scan() {
        long bytes = 0;
        int files = 0;
        List<File> pending = new ArrayList<File>();
        pending.add(root);
        while (!pending.isEmpty()) {
            File dir = pending.remove(pending.size() - 1);
            File[] entries = dir.listFiles();
            if (entries == null) {
                continue;
            }
            for (File entry : entries) {
                // The index is bookkeeping, not cache, yet it lives under root
                if (entry.getName().startsWith(".")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    pending.add(entry);
                    continue;
                }
                // Leftovers of interrupted downloads and migrations are removed, not counted.
                if (entry.getName().endsWith(PART_SUFFIX)
                        || entry.getName().endsWith(MIGRATE_SUFFIX)) {
                    entry.delete();
                    continue;
                }
                bytes += entry.length();
                files++;
            }
        }
        totalBytes.set(bytes);
        fileCount.set(files);
    }

    // --- Legacy cache migration -----------------------------------------------

    /**
     * Moves the files of the old plain cache into the vault, encrypting them
     * on the way through, then removes the old directory. The older test
     * cache is simply deleted.
     */
    private void migrateOldCache() {
        deleteTree(new File(getContext().getFilesDir(), TEST_CACHE_DIR));
        File old = new File(getContext().getFilesDir(), OLD_CACHE_DIR);
        if (!old.isDirectory()) {
            return;
        }
        String mark = old.getAbsolutePath();
        List<File> pending = new ArrayList<File>();
        pending.add(old);
        byte[] buf = new byte[COPY_BUFFER];
        while (!pending.isEmpty()) {
            File dir = pending.remove(pending.size() - 1);
            File[] entries = dir.listFiles();
            if (entries == null) {
                continue;
            }
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    pending.add(entry);
                    continue;
                }
                // Taken relative to the old directory, without its separator; it becomes the key
                // as in resolve().
                String rel = entry.getAbsolutePath().substring(mark.length() + 1);
                if (entry.getName().endsWith(PART_SUFFIX) || relativePath(rel) == null) {
                    // Partial downloads and unsafe paths are dropped
                    entry.delete();
                    continue;
                }
                String key = keyOf(rel);
                File target = new File(root, Vault.objectName(key));
                // A file already in the vault wins, and the old copy is only deleted.
                if (!target.isFile()) {
                    File tmp = new File(target.getPath() + MIGRATE_SUFFIX);
                    try {
                        File parent = target.getParentFile();
                        if (parent != null && !parent.isDirectory()) {
                            parent.mkdirs();
                        }
                        // Encrypted from position 0, the same layout download() writes for files
                        // outside the manifest.
                        Cipher cipher = Vault.cipherAt(key, 0L);
                        InputStream in = new FileInputStream(entry);
                        OutputStream out = new FileOutputStream(tmp);
                        try {
                            int read;
                            while ((read = in.read(buf)) >= 0) {
                                if (read == 0) {
                                    continue;
                                }
                                out.write(cipher.update(buf, 0, read));
                            }
                        } finally {
                            closeQuietly(out);
                            closeQuietly(in);
                        }
                        // A concurrent download may have stored it meanwhile
                        if (!target.isFile()) {
                            tmp.renameTo(target);
                        }
                    } catch (IOException drop) {
                        // Best effort: the file is downloaded again when needed
                    }
                    // Removes the temporary file when the rename was skipped or failed; after a
                    // rename it no longer exists.
                    tmp.delete();
                }
                // The old file is deleted even when its copy failed.
                entry.delete();
            }
        }
        deleteTree(old);
    }

    /** Evicts the least recently touched files until the cache is at 90% of
     *  the limit. */
    private void enforceLimit() {
        if (limitBytes <= 0 || totalBytes.get() <= limitBytes) {
            return;
        }
        // Only one eviction pass runs at a time; a second request returns at once.
        if (!evicting.compareAndSet(false, true)) {
            return;
        }
        try {
            List<File> files = new ArrayList<>();
            List<File> pending = new ArrayList<>();
            pending.add(root);
            while (!pending.isEmpty()) {
                File dir = pending.remove(pending.size() - 1);
                File[] entries = dir.listFiles();
                if (entries == null) {
                    continue;
                }
                for (File f : entries) {
                    // Dot-files such as the index are never evicted, nor the uncounted .part and
                    // .mig files, which may still be in flight.
                    if (f.getName().startsWith(".") || f.getName().endsWith(PART_SUFFIX)
                            || f.getName().endsWith(MIGRATE_SUFFIX)) {
                        continue;
                    }
                    if (f.isDirectory()) {
                        pending.add(f);
                    } else {
                        files.add(f);
                    }
                }
            }
            // Oldest lastModified first. touch() refreshes it at most daily, so the order among
            // recently used files is coarse.
            Collections.sort(files, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            // A 100 MB limit evicts down to 90 MB, leaving room before the next pass.
            long target = (long) (limitBytes * 0.9);
            long total = totalBytes.get();
            for (File f : files) {
                if (total <= target) {
                    break;
                }
                long size = f.length();
                // The counters move only for files actually deleted.
                if (f.delete()) {
                    total -= size;
                    totalBytes.addAndGet(-size);
                    fileCount.decrementAndGet();
                }
            }
        } finally {
            evicting.set(false);
        }
    }

    // --- Request interception ---------------------------------------------

    /**
     * Serves cached files under /_rosecache/ to the WebView, decrypting them
     * and honouring a single byte range. Returns null for other URLs.
     */
    public static WebResourceResponse serve(Context context, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = (uri != null) ? uri.getPath() : null;
        if (path == null || !path.startsWith(SERVE_PREFIX)) {
            return null;
        }
        String rel = relativePath(path.substring(SERVE_PREFIX.length()));
        if (rel == null) {
            return notFound();
        }
        // Keys ignore case, so /_rosecache/A.PNG and /_rosecache/a.png reach the same file.
        String key = keyOf(rel);
        // Rebuilt from the Context because this static method has no root. It must match the
        // directory load() uses.
        File file = new File(new File(context.getFilesDir(), CACHE_DIR),
                Vault.objectName(key));
        if (!file.isFile()) {
            return notFound();
        }
        long length = file.length();

        String mime = null;
        // The key is uppercase, hence the lower-casing. Unknown or missing extensions are served
        // as application/octet-stream.
        int dot = key.lastIndexOf('.');
        if (dot >= 0) {
            mime = MIME.get(key.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (mime == null) mime = "application/octet-stream";

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");

        long start = 0;
        // An empty file has end -1. Without a range the body is zero bytes; with a range the
        // request gets 416.
        long end = length - 1;
        int code = 200;
        String status = "OK";

        String range = null;
        Map<String, String> requestHeaders = request.getRequestHeaders();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                if ("range".equalsIgnoreCase(header.getKey())) {
                    range = header.getValue();
                }
            }
        }
        if (range != null && range.trim().startsWith("bytes=")) {
            String spec = range.trim().substring(6);
            int dash = spec.indexOf('-');
            try {
                // dash > 0 means first-last or first-. dash == 0 means a suffix length: bytes=-200
                // of 1000 bytes gives 800..999, and a suffix longer than the file starts at 0.
                if (dash > 0) {
                    // A list such as 0-9,20-29 fails to parse and falls back to the whole file.
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String suffix = spec.substring(dash + 1).trim();
                    // For a 1000-byte file, bytes=100- gives 100..999, and bytes=500-2000 is
                    // clipped to 500..999.
                    end = suffix.isEmpty() ? length - 1 : Math.min(Long.parseLong(suffix), length - 1);
                } else if (dash == 0) {
                    // The last N bytes
                    start = Math.max(length - Long.parseLong(spec.substring(1).trim()), 0);
                }
                // A start at or past the end, or a reversed range, is answered with 416 and the
                // total length. An example is bytes=1000- on a 1000-byte file.
                if (start > end || start >= length) {
                    headers.put("Content-Range", "bytes */" + length);
                    return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers, null);
                }
                code = 206;
                status = "Partial Content";
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
            } catch (NumberFormatException malformed) {
                // Unparseable ranges get the whole file
                start = 0;
                end = length - 1;
            }
        }
        // Both ends are inclusive: 100..999 is 900 bytes.
        headers.put("Content-Length", String.valueOf(end - start + 1));

        try {
            InputStream in = new FileInputStream(file);
            long skipped = 0;
            // Under CTR, ciphertext and plaintext offsets match. Skipping raw bytes to start and
            // starting the cipher at start therefore line up.
            while (skipped < start) {
                long step = in.skip(start - skipped);
                if (step <= 0) {
                    break;
                }
                skipped += step;
            }
            return new WebResourceResponse(mime, null, code, status, headers,
                    new Vault.Stream(in, end - start + 1, Vault.cipherAt(key, start)));
        } catch (IOException e) {
            // A failure to open the file is answered as a plain 404.
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", null, 404, "Not Found", new HashMap<String, String>(), null);
    }

    // --- Helpers ------------------------------------------------------------

    /** A safe relative path, or null: the query and leading slashes are
     *  dropped; empty or dot-prefixed segments, directories and .part files
     *  are refused */
    private static String relativePath(String path) {
        // "/a\b.png?x=1" becomes "a/b.png", while "a/../b", "a//b" and "a/.x" are refused.
        String clean = path.replace('\\', '/');
        int query = clean.indexOf('?');
        if (query != -1) {
            clean = clean.substring(0, query);
        }
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        if (clean.isEmpty() || clean.endsWith("/") || clean.endsWith(PART_SUFFIX)) {
            return null;
        }
        for (String segment : clean.split("/")) {
            // Refusing dot-prefixed segments also keeps requests away from the index and other
            // dot-files.
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || segment.startsWith(".")) {
                return null;
            }
        }
        return clean;
    }

    /** Cache keys ignore case */
    private static String keyOf(String rel) {
        // a/B.png and A/b.PNG share the key A/B.PNG.
        return rel.toUpperCase(Locale.ROOT);
    }

    private String localUrl(String key) {
        Bridge bridge = getBridge();
        String host = (bridge != null) ? bridge.getLocalUrl() : "https://localhost";
        // Slashes stay literal so the URL path mirrors the key. serve() uppercases again, so the
        // key survives the round trip.
        return host + SERVE_PREFIX + Uri.encode(key, "/");
    }

    /** Marks a file as recently used for eviction, at most once per interval */
    private void touch(File file) {
        long now = System.currentTimeMillis();
        // Avoids a metadata write on every hit: a file touched 23 hours ago keeps its time.
        if (now - file.lastModified() > TOUCH_INTERVAL_MS) {
            file.setLastModified(now);
        }
    }

    private static void deleteTree(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] entries = file.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                deleteTree(entry);
            }
        }
        file.delete();
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to do with a stream that will not close
            }
        }
    }

    /** Naming and AES-CTR encryption of the stored files */
    static final class Vault {
        private static volatile String keyId;
        private static final byte[] KEY = DataKey.get();
        private static final BigInteger TWO_128 = BigInteger.ONE.shiftLeft(128);

        private static byte[] hmac(String message) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
                return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static String hex(byte[] bytes, int count) {
            StringBuilder out = new StringBuilder(count * 2);
            for (int i = 0; i < count; i++) {
                out.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
            }
            return out.toString();
        }

        /** Stored name: a two-character directory, then the HMAC of the key */
        static String objectName(String key) {
            // 16 HMAC bytes give 32 hex characters. Hex never begins with a dot, so stored names
            // are never taken for dot-files.
            String name = hex(hmac("name:" + key), 16);
            // The first two characters also name the directory, which spreads files over at most
            // 256 subdirectories.
            return name.substring(0, 2) + "/" + name;
        }

        /** Short fingerprint of the key, matched against the manifest's keyId */
        static String keyId() {
            String id = keyId;
            if (id == null) {
                try {
                    // This is the first 6 digest bytes, 12 hex characters. Two threads racing here
                    // compute and store the same value.
                    id = hex(MessageDigest.getInstance("SHA-256").digest(KEY), 6);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                keyId = id;
            }
            return id;
        }

        /** AES-CTR for key, positioned at byte pos of its stream */
        static Cipher cipherAt(String key, long pos) {
            try {
                // The "iv:" prefix keeps the IV apart from the "name:" HMAC of the same key. Only
                // the first 16 HMAC bytes are used.
                byte[] iv = Arrays.copyOf(hmac("iv:" + key), 16);
                // The IV is read as a 128-bit big-endian number and advanced by whole 16-byte
                // blocks, wrapping at 2^128. For pos 35 the counter is IV + 2, and the first three
                // bytes of that block's keystream are discarded below.
                BigInteger counter = new BigInteger(1, iv).add(BigInteger.valueOf(pos / 16L)).mod(TWO_128);
                byte[] raw = counter.toByteArray();
                byte[] block = new byte[16];
                int copy = Math.min(raw.length, 16);
                // toByteArray() may give 17 bytes (a leading sign byte) or fewer than 16. The low
                // 16 bytes are right-aligned into block, and any missing high bytes are left as
                // zeros.
                System.arraycopy(raw, raw.length - copy, block, 16 - copy, copy);
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(block));
                // Consume the part of the block before pos
                int skip = (int) (pos % 16L);
                if (skip > 0) {
                    cipher.update(new byte[skip]);
                }
                return cipher;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Deciphers at most length bytes of the underlying stream */
        static final class Stream extends FilterInputStream {
            private long remaining;
            private final Cipher cipher;

            /**
             * length is the number of bytes to deliver. cipher must already be positioned at the
             * file offset the wrapped stream is at.
             */
            Stream(InputStream in, long length, Cipher cipher) {
                super(in);
                remaining = length;
                this.cipher = cipher;
            }

            @Override
            public int read() throws IOException {
                // The single-byte read goes through the array read, so it is deciphered and
                // counted too.
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (remaining <= 0L) {
                    return -1;
                }
                // Reads are capped at remaining, so a ranged response stops at its last byte even
                // though the file goes on.
                int n = super.read(b, off, (int) Math.min(len, remaining));
                if (n > 0) {
                    // In CTR mode update() returns one byte for each byte given, so the deciphered
                    // bytes overwrite the read ones in place.
                    System.arraycopy(cipher.update(b, off, n), 0, b, off, n);
                    remaining -= n;
                }
                return n;
            }

            /**
             * Skipping here would move the file position without advancing the cipher, and every
             * later byte would be deciphered with the wrong keystream. So this stream never skips;
             * serve() skips on the raw file before wrapping it.
             */
            @Override
            public long skip(long n) {
                return 0L;
            }
        }
    }

    /** A manifest row */
    private static final class Entry {
        final String path;
        final long size;
        final String hash;

        Entry(String path, long size, String hash) {
            this.path = path;
            this.size = size;
            this.hash = hash;
        }
    }
}
