/*
 * Keeps a content-addressed store of client files that override the copies bundled in the APK. The
 * constructor parses the bundled manifest, derives the patch base URL and adopts the saved active
 * manifest if all its files are present; fileFor then maps request paths to stored objects. An
 * update runs check, which fetches the remote manifest and lists the entries found neither in the
 * APK nor in the store, and then apply, which downloads and verifies those on four threads before
 * activate persists the manifest and sweeps old objects. The active field is volatile so that
 * readers on other threads see a manifest that apply has replaced.
 */
package com.gardeza.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content-addressed client patching.
 *
 * Files live in a flat objects/ store named by the sha256 of their contents, and
 * a manifest installed by activate() lists which hash each path maps to plus the
 * build id. Downloads are verified (size and sha256) against the manifest before
 * anything is stored: a truncated or tampered body is rejected, never cached.
 * activate() is the only writer of active.json and it uses an atomic rename.
 *
 * Best-effort: a failed or interrupted update leaves the last active manifest
 * (or the APK-bundled client) untouched.
 */
final class RosePatcher {
    /** APK level of this build; manifests needing a higher level are refused. */
    static final int APK_LEVEL = 1;

    /**
     * Sink for diagnostics; this class only ever passes the levels "warn" and "info".
     */
    interface Log { void line(String level, String msg); }

    /** Loading page for the update gate; window.__roseUpdate(msg, sub, 0..1) updates it. */
    static final String SPLASH_HTML =
        "<!doctype html><html><head><meta charset=\"utf-8\">\n" +
        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Alpha Rose Online</title>\n" +
        "<style>\n" +
        "html,body{margin:0;height:100%;background:#000;color:#e8dcc0;font:14px/1.4 sans-serif}\n" +
        "body{display:flex;align-items:center;justify-content:center}\n" +
        ".box{width:min(420px,80vw);text-align:center}\n" +
        "h1{font-size:20px;font-weight:600;letter-spacing:.04em;margin:0 0 18px}\n" +
        ".bar{height:8px;border-radius:4px;background:#2a2418;overflow:hidden}\n" +
        ".fill{height:100%;width:0;background:linear-gradient(90deg,#b8862e,#f0c060);transition:width .15s}\n" +
        ".msg{margin-top:12px}.sub{margin-top:4px;color:#9a8e74;font-size:12px}\n" +
        "</style></head><body><div class=\"box\"><h1>Alpha Rose Online</h1>\n" +
        "<div class=\"bar\"><div class=\"fill\" id=\"f\"></div></div>\n" +
        "<div class=\"msg\" id=\"m\">Checking for updates&hellip;</div><div class=\"sub\" id=\"s\"></div></div>\n" +
        "<script>window.__roseUpdate=function(msg,sub,frac){\n" +
        "document.getElementById(\"m\").textContent=msg;\n" +
        "document.getElementById(\"s\").textContent=sub||\"\";\n" +
        "document.getElementById(\"f\").style.width=Math.round(Math.max(0,Math.min(1,frac||0))*100)+\"%\";};\n" +
        "</script></body></html>";

    /**
     * done and total are byte counts, using compressed sizes where the manifest lists them;
     * doneFiles counts finished files. apply calls this concurrently from its worker threads.
     */
    interface Progress { void update(long done, long total, int doneFiles, int totalFiles); }

    /**
     * One manifest row. rel is the slash-separated path, size is the uncompressed length checked
     * on download, hash is the lowercase sha256, and gz is the compressed transfer size, or 0 when
     * the row omits it.
     */
    static final class Entry {
        final String rel;
        final long size;
        final String hash;
        final long gz;
        Entry(String rel, long size, String hash, long gz) { this.rel = rel; this.size = size; this.hash = hash; this.gz = gz; }
    }

    static final class Manifest {
        final String build;
        final String serverBase;
        final String patchBase;
        final int minApk;
        final Map<String, Entry> files;  // insertion-ordered; also the serve allowlist
        final String json;               // original text, written to active.json verbatim
        Manifest(String build, String serverBase, String patchBase, int minApk, Map<String, Entry> files, String json) {
            this.build = build; this.serverBase = serverBase; this.patchBase = patchBase;
            this.minApk = minApk; this.files = files; this.json = json;
        }
    }

    /**
     * need holds only the entries that must be downloaded; bytes is the sum of their transfer
     * sizes and serves as the progress total.
     */
    static final class Plan {
        final Manifest manifest;
        final List<Entry> need;
        final long bytes;
        Plan(Manifest manifest, List<Entry> need, long bytes) { this.manifest = manifest; this.need = need; this.bytes = bytes; }
    }

    /**
     * Exactly 64 lowercase hex digits, the form sha256() produces, so plain string equality
     * against a computed digest works.
     */
    private static final Pattern HASH = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * Extension allowed on object names: a dot and 1 to 8 lowercase alphanumerics, so ".js" is
     * kept while ".backup-old" fails and the object gets a bare hash name.
     */
    private static final Pattern EXT = Pattern.compile("^\\.[a-z0-9]{1,8}$");
    private static final String MANIFEST_NAME = "manifest.json";
    private static final String ACTIVE_NAME = "active.json";
    private static final int THREADS = 4;
    /**
     * Unreferenced objects are kept for 604,800,000 ms, which is seven days; stale temp files are
     * kept for one day.
     */
    private static final long KEEP_UNUSED_MS = 7L * 24 * 3600 * 1000;
    private static final long STALE_PART_MS = 24L * 3600 * 1000;
    // Manifest timeouts: a tight first try, then one retry only while enough of
    // the whole-check budget is left.
    private static final int FIRST_TRY_MS = 6000;
    /**
     * Worked budget: if the first try fails only after its full 6000 ms, 2000 ms of the 8000
     * remain, which is at least RETRY_MIN_MS, so the retry runs with a 2000 ms read timeout.
     */
    private static final int CHECK_TIMEOUT_MS = 8000;
    private static final int RETRY_MIN_MS = 1500;
    private static final int FILE_TIMEOUT_MS = 120000;

    private final File dir;
    private final File objects;
    private final String base;
    private final Manifest bundled;
    private final Log log;
    /**
     * Null until loadActive or activate adopts a manifest; while null, build() reports the bundled
     * build and fileFor serves nothing.
     */
    private volatile Manifest active;

    RosePatcher(File dir, String bundledJson, String baseOverride, Log log) {
        this.dir = dir;
        this.objects = new File(dir, "objects");
        this.log = log;
        this.bundled = bundledJson != null ? parse(bundledJson) : null;
        // Base URL preference: override > bundled manifest's patchBase > disabled.
        String b = baseOverride != null ? baseOverride
                : (bundled != null && bundled.patchBase != null) ? bundled.patchBase : "";
        // The base gets a trailing slash so URLs can be built by plain concatenation, e.g.
        // "x/patch" becomes "x/patch/"; an empty base stays empty and disables patching.
        this.base = (b.isEmpty() || b.endsWith("/")) ? b : b + "/";
        // Must run last, because loadActive depends on bundled and base through enabled().
        loadActive();
    }

    boolean enabled() { return bundled != null && !base.isEmpty(); }
    /** The version the game is currently playing: the active build, else the APK's. */
    String build() { Manifest a = active; return a != null ? a.build : (bundled != null ? bundled.build : ""); }
    boolean isPatched() { return active != null; }

    /**
     * Returns null on any format problem, a version other than 1, or an unsafe path, so a single
     * bad row rejects the whole manifest. Rows are arrays of [path, size, hash, optional gz], and
     * backslashes become slashes before the checks. Wrapping rel in slashes catches ".." as the
     * first, middle or last segment, e.g. "../a", "a/../b" and "a/..". A duplicate path overwrites
     * the earlier row.
     */
    static Manifest parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            if (root.optInt("v") != 1 || !(root.opt("build") instanceof String)) return null;
            JSONArray arr = root.getJSONArray("files");
            Map<String, Entry> files = new LinkedHashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONArray e = arr.getJSONArray(i);
                String rel = e.getString(0).replace('\\', '/');
                String hash = e.getString(2);
                if (!HASH.matcher(hash).matches()
                        || rel.startsWith("/") || rel.isEmpty() || ("/" + rel + "/").contains("/../")) return null;
                files.put(rel, new Entry(rel, e.getLong(1), hash, e.optLong(3, 0)));
            }
            return new Manifest(root.getString("build"), root.optString("serverBase", ""),
                    root.optString("patchBase", ""), root.optInt("minApk", 0), files, json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Names an object by its hash plus the lowercased extension of the last path segment, e.g.
     * "img/Icon.PNG" gives hash + ".png", while in "a.b/c" the dot comes before the slash, so no
     * extension is added.
     */
    private static String objectName(Entry e) {
        int slash = e.rel.lastIndexOf('/');
        int dot = e.rel.lastIndexOf('.');
        String ext = dot > slash ? e.rel.substring(dot).toLowerCase(Locale.ROOT) : "";
        return e.hash + (EXT.matcher(ext).matches() ? ext : "");
    }

    private File objectFile(Entry e) { return new File(objects, objectName(e)); }

    /**
     * True when the APK already ships identical bytes at that path, so the entry needs neither a
     * download nor an object file.
     */
    private boolean inApk(Entry e) {
        Entry b = bundled != null ? bundled.files.get(e.rel) : null;
        return b != null && b.hash.equals(e.hash);
    }

    /**
     * Gate shared by loadActive and check: a manifest must be newer than the build now playing,
     * need no higher APK level and target the bundled serverBase. Builds are compared with
     * String.compareTo, so ordering is lexicographic, e.g. "b2" is newer than "b1".
     */
    private boolean accepts(Manifest m) {
        if (bundled == null || m == null) return false;
        if (m.build.compareTo(build()) <= 0) return false;           // only move forward
        if (m.minApk > APK_LEVEL) {                                  // needs a new APK
            log.line("warn", "client build " + m.build + " needs APK level " + m.minApk
                    + ", this is " + APK_LEVEL + ": install the new APK");
            return false;
        }
        if (!m.serverBase.equals(bundled.serverBase)) {              // wrong server's client
            log.line("warn", "client build " + m.build + " is for " + m.serverBase + ", not "
                    + bundled.serverBase + ": ignored");
            return false;
        }
        return true;
    }

    /** Load active.json from disk, adopting it only if every file it names is present. */
    private void loadActive() {
        if (!enabled()) return;
        String json = readFile(new File(dir, ACTIVE_NAME));
        Manifest m = json != null ? parse(json) : null;
        // active is still null here, so the saved manifest is compared with the bundled build, and
        // one that is no newer than the APK is ignored.
        if (!accepts(m)) return;
        int missing = 0;
        // Only files that would have to come from the store are counted; entries that match the
        // APK need nothing on disk.
        for (Entry e : m.files.values()) if (!inApk(e) && !objectFile(e).isFile()) missing++;
        if (missing > 0) {
            log.line("warn", "patch " + m.build + " is missing " + missing + " files; using the APK's client");
            return;
        }
        active = m;
    }

    /** The patched file backing a path, or null when the APK's bundled copy serves. */
    File fileFor(String rel) {
        Manifest a = active;
        if (a == null) return null;
        Entry e = a.files.get(rel);
        // Null for an unknown path, for an entry identical to the APK copy, or for an object file
        // that has disappeared; in each case the bundled copy serves.
        if (e == null || inApk(e)) return null;
        File f = objectFile(e);
        return f.isFile() ? f : null;
    }

    /**
     * Fetch the live manifest and work out what to download. Null on any problem
     * (offline, HTTP error, malformed, wrong server, not newer): the caller boots local.
     */
    Plan check() {
        if (!enabled()) return null;
        long deadline = System.currentTimeMillis() + CHECK_TIMEOUT_MS;
        String url;
        try {
            byte[] buf;
            try {
                // The ?t= timestamp makes every URL unique; together with setUseCaches(false) this
                // stops a cached, older manifest from being returned.
                url = base + MANIFEST_NAME + "?t=" + System.currentTimeMillis();
                buf = get(url, FIRST_TRY_MS, null);
            } catch (HttpStatusException e) {
                throw e; // a real answer: retrying cannot help
            } catch (IOException e) {
                long left = deadline - System.currentTimeMillis();
                if (left < RETRY_MIN_MS) throw e;
                url = base + MANIFEST_NAME + "?t=" + System.currentTimeMillis();
                // The cast to int cannot overflow, because left is never more than
                // CHECK_TIMEOUT_MS.
                buf = get(url, (int) left, null);
            }
            Manifest m = parse(new String(buf, StandardCharsets.UTF_8));
            if (!accepts(m)) return null;
            List<Entry> need = new ArrayList<>();
            long bytes = 0;
            for (Entry e : m.files.values()) {
                if (!inApk(e) && !objectFile(e).isFile()) {
                    need.add(e);
                    // Progress counts the compressed size when one is listed, e.g. a 900-byte file
                    // listed with gz 300 adds 300.
                    bytes += e.gz > 0 ? e.gz : e.size;
                }
            }
            return new Plan(m, need, bytes);
        } catch (Exception e) {
            log.line("warn", "update check failed (" + e + "); starting client " + build());
            return null;
        }
    }

    /**
     * Download Plan.need into the object store (verifying every body), then activate
     * the manifest by writing active.json. Throws on any failure: the objects stay
     * in the store for a later retry and active.json is untouched.
     */
    void apply(Plan plan, Progress progress) throws Exception {
        if (!objects.isDirectory() && !objects.mkdirs()) throw new IOException("cannot create " + objects);
        final AtomicLong done = new AtomicLong();
        final AtomicLong doneFiles = new AtomicLong();
        final int totalFiles = plan.need.size();
        if (progress != null) progress.update(0, plan.bytes, 0, totalFiles);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Future<?>> jobs = new ArrayList<>();
            for (final Entry entry : plan.need) {
                jobs.add(pool.submit(() -> {
                    // One-element array so the lambda can update it; it holds the bytes this file
                    // actually reported.
                    long[] bytes = {0};
                    download(entry, count -> {
                        bytes[0] += count;
                        long d = done.addAndGet(count);
                        // Capped at plan.bytes, because bodies longer than their listed size can
                        // push the running total past it before reconciliation.
                        if (progress != null) progress.update(Math.min(d, plan.bytes), plan.bytes, (int) doneFiles.get(), totalFiles);
                    });
                    // Reconcile to the listed size so progress lands exactly on
                    // plan.bytes once every file completes.
                    long listed = entry.gz > 0 ? entry.gz : entry.size;
                    // Worked example: a file listed at 300 bytes that reported 280 adds 20 more
                    // here, and one that reported 320 takes 20 away.
                    long d = done.addAndGet(listed - bytes[0]);
                    long f = doneFiles.incrementAndGet();
                    if (progress != null) progress.update(Math.min(d, plan.bytes), plan.bytes, (int) f, totalFiles);
                    return null;
                }));
            }
            // The first failing job makes get throw ExecutionException; shutdownNow in the finally
            // then interrupts the remaining workers, and activate is skipped.
            for (Future<?> j : jobs) j.get(); // first failure surfaces here
        } finally {
            pool.shutdownNow();
        }
        // Reached only after every job has succeeded, so the new manifest never names an object
        // that was not stored.
        activate(plan.manifest);
    }

    private void download(Entry e, ByteCounter onBytes) throws Exception {
        // Bodies are fetched by hash; they are inflated only when the first two bytes are the gzip
        // magic 1f 8b, so a raw body is also accepted.
        byte[] buf = get(base + "files/" + e.hash + ".gz", FILE_TIMEOUT_MS, onBytes);
        if (buf.length >= 2 && (buf[0] & 0xff) == 0x1f && (buf[1] & 0xff) == 0x8b) {
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(buf))) {
                buf = readAll(gz, null);
            }
        }
        // Size and digest are checked on the decompressed bytes before any write, so a bad body
        // throws and the store stays unchanged.
        if (buf.length != e.size || !sha256(buf).equals(e.hash)) {
            throw new IOException(e.rel + ": hash mismatch");
        }
        File target = objectFile(e);
        // The thread id in the temp name keeps two workers that store the same object, such as two
        // paths with equal hash and extension, from writing the same part file.
        File part = new File(objects, objectName(e) + "." + Thread.currentThread().getId() + ".part");
        try {
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(buf);
                out.getFD().sync();
            }
            // A failed rename is tolerated when the target already exists, e.g. another worker
            // stored it first; the contents match because the name comes from the verified hash.
            if (!part.renameTo(target) && !target.isFile()) throw new IOException("cannot store " + target);
        } finally {
            part.delete(); // no orphan on a failed/raced store
        }
    }

    private void activate(Manifest m) {
        File file = new File(dir, ACTIVE_NAME);
        File tmp = new File(dir, ACTIVE_NAME + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(m.json.getBytes(StandardCharsets.UTF_8));
                // Synced before the rename, so the data is on disk before active.json points at
                // it.
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) throw new IOException("rename failed");
        } catch (IOException e) {
            tmp.delete();
            log.line("warn", "could not save " + ACTIVE_NAME + ": " + e);
        }
        // Adopted even when saving failed: this run uses the new build, while after a restart
        // loadActive reads whatever active.json holds.
        active = m;
        log.line("info", "client updated to build " + m.build);
        sweep();
    }

    /** Reclaim objects the active manifest no longer references (after a week) and dead parts. */
    private void sweep() {
        Set<String> keep = new HashSet<>();
        Manifest a = active;
        if (a != null) for (Entry e : a.files.values()) keep.add(objectName(e));
        // listFiles returns null when objects/ is missing; iterating an empty array then deletes
        // nothing.
        File[] list = objects.listFiles();
        long now = System.currentTimeMillis();
        for (File f : list != null ? list : new File[0]) {
            boolean part = f.getName().endsWith(".part") || f.getName().endsWith(".tmp");
            // Temp files use the one-day limit. Any other file is kept while the active manifest
            // names it, and otherwise once it is older than seven days, e.g. an unreferenced
            // object last written eight days ago is deleted.
            if ((part || !keep.contains(f.getName()))
                    && now - f.lastModified() > (part ? STALE_PART_MS : KEEP_UNUSED_MS)) {
                f.delete();
            }
        }
    }

    // --- HTTP + crypto helpers ---

    private interface ByteCounter { void read(long n); }

    /**
     * The connect timeout is capped at FIRST_TRY_MS while the read timeout uses the full value,
     * e.g. a file fetch gets 6000 ms to connect and 120000 ms for each read. Any status other than
     * 200 throws HttpStatusException.
     */
    private static byte[] get(String url, int timeoutMs, ByteCounter onBytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(Math.min(timeoutMs, FIRST_TRY_MS));
        c.setReadTimeout(timeoutMs);
        c.setUseCaches(false);
        c.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        try {
            int status = c.getResponseCode();
            if (status != 200) throw new HttpStatusException("HTTP " + status + " for " + url);
            try (InputStream in = c.getInputStream()) {
                return readAll(in, onBytes);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads in chunks of up to 65536 bytes until the stream ends, reporting each chunk's size to
     * onBytes as it arrives.
     */
    static byte[] readAll(InputStream in, ByteCounter onBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int n;
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
            if (onBytes != null) onBytes.read(n);
        }
        return out.toByteArray();
    }

    /**
     * A distinct type so that check() can tell an HTTP answer apart from a network failure and
     * retry only the latter.
     */
    private static final class HttpStatusException extends IOException {
        HttpStatusException(String msg) { super(msg); }
    }

    private static String sha256(byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder(64);
        // Two lowercase hex digits per byte, matching the HASH pattern.
        for (byte b : d) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Null for a missing or unreadable file; loadActive treats that as having no saved manifest.
     */
    static String readFile(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in, null), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
