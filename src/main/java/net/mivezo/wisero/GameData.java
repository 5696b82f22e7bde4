/*
 * Answers WebView requests under one URL prefix with game-data bytes: first from a persisted
 * overlay of patched, removed and stale files, then from the memory-mapped index of the installed
 * build, and otherwise by proxying to the data server. install() writes the manifest and calls
 * reload(), which swaps the volatile active Build and closes the old build's part channels. It
 * then calls overlay(), which resets the overlay when the build version changed. Patching runs
 * patchPending, then patchDone for each file, then patchFinished or patchAllStale. serve() reads
 * the volatile fields without locking, while install, reload and the patch bookkeeping other than
 * patchDone synchronize on the instance.
 */
package net.mivezo.wisero;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves locally installed game-data files.
 *
 * The installed build is a sorted, memory-mapped index over files stored
 * (plain or deflated) in part files. An overlay of patched, removed and pending
 * files sits on top of it. Files the store does not hold are fetched from the
 * configured server.
 */
public final class GameData {
  /**
   * Requests whose encoded path starts with this are game data, and the rest of the path,
   * URL-decoded, becomes the lookup key; for example /wisero-data/Maps/A%20B.png gives Maps/A
   * B.png.
   */
  public static final String PREFIX = "/wisero-data/";

  /**
   * Index layout: a 16-byte header with the magic at 0 and the record count at 8, then fixed
   * 32-byte records, then the name blob.
   */
  private static final int HEADER_SIZE = 16;
  private static final int RECORD_SIZE = 32;
  /**
   * Entry method value for raw-deflate data; any other value is read as stored bytes.
   */
  private static final int METHOD_DEFLATE = 1;

  /**
   * Process-wide instance, created lazily under the class lock in get().
   */
  private static GameData instance;

  /**
   * Null when no build is installed or it failed to load; readers copy it into a local once, so a
   * concurrent reload cannot change it mid-request.
   */
  private volatile Build active;

  public final File dir;
  public final File downloads;
  public final String server;

  // Deltas over the installed build, persisted, applied under serve().
  public final File patchDir;
  /**
   * Null until a build exists; overlay() replaces it as a whole, while the patch methods change
   * its sets in place.
   */
  private volatile Overlay overlay;

  public static synchronized GameData get(Context context) {
    // The application context is kept so the singleton holds no Activity.
    if (instance == null) instance = new GameData(context.getApplicationContext());
    return instance;
  }

  private GameData(Context context) {
    // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback to
    // internal storage.
    File base = context.getExternalFilesDir(null);
    if (base == null) base = context.getFilesDir();
    dir = new File(base, "gamedata");
    downloads = new File(dir, "downloads");
    downloads.mkdirs();
    server = readServer(context);
    patchDir = new File(dir, "patched");
    patchDir.mkdirs();
    // reload() must run before loadOverlay(), which compares the saved overlay's build with the
    // now-active manifest's version.
    reload();
    overlay = loadOverlay();
  }

  /** The data server, from the bundled app config, always ending in a slash. */
  private static String readServer(Context context) {
    // A missing asset, bad JSON or an absent dataServer key all end in the IllegalStateException
    // below, which fails construction.
    try (InputStream in = context.getAssets().open("public/app-config.json")) {
      String server = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getString("dataServer");
      // The trailing slash lets proxy append a key directly; a value ending in data becomes data/.
      return server.endsWith("/") ? server : server + "/";
    } catch (Exception bug) {
      throw new IllegalStateException("app-config.json is missing dataServer", bug);
    }
  }

  /** The installed build's manifest, or null before the first update. */
  public JSONObject installed() {
    Build build = active;
    return build == null ? null : build.manifest;
  }

  /** Loads the installed build; none if it is missing or unreadable. */
  public synchronized void reload() {
    File file = new File(dir, "installed.json");
    Build old = active;
    try {
      if (!file.exists()) { active = null; return; }
      // The manifest's index.file names the index file inside dir; a missing key or a bad index
      // throws and leaves no active build.
      JSONObject manifest = new JSONObject(new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
      active = new Build(manifest, new File(dir, manifest.getJSONObject("index").getString("file")));
    } catch (Exception bug) {
      active = null;
    } finally {
      // The replaced build's part files are closed; a read still under way falls back to the server.
      if (old != null) for (FileChannel channel : old.channels.values()) {
        try { channel.close(); } catch (IOException bug) { }
      }
    }
  }

  /** Records the manifest as installed and reloads the build. */
  public synchronized void install(JSONObject manifest) throws IOException {
    // Writing to a temporary file and renaming it keeps a half-written installed.json from ever
    // being loaded.
    File staging = new File(dir, "installed.json.tmp");
    try (FileOutputStream out = new FileOutputStream(staging)) {
      out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
    }
    File target = new File(dir, "installed.json");
    if (!staging.renameTo(target)) throw new IOException("Cannot write installed.json");
    reload();
    // Resets the overlay and deletes patched files when the new manifest's version differs from
    // the overlay's build.
    overlay();
  }

  /**
   * Answers a request, or returns null to let the WebView run it normally -
   * for anything that is not a GET of game data. A file the store does not
   * hold is fetched from the server.
   */
  public WebResourceResponse serve(WebResourceRequest request) {
    // Returning null hands the request back to the WebView, so non-GET and non-prefixed URLs go
    // out unchanged.
    if (!"GET".equals(request.getMethod())) return null;
    String path = request.getUrl().getEncodedPath();
    if (path == null || !path.startsWith(PREFIX)) return null;
    // The key is decoded here, but proxy receives the still-encoded path, so the server sees the
    // request as sent.
    String key = Uri.decode(path.substring(PREFIX.length()));
    // These endpoints are answered locally with fixed JSON and never reach the server.
    if (key.equals("api/data-version")) return text(404, "Not Found", "{}");
    if (key.equals("api/pack")) return text(404, "Not Found", "{}");
    if (key.equals("api/patches")) return text(200, "OK", "{\"enabled\":false}");

    // Patches first: a patched file must not come from the base store.
    Overlay patch = overlay;
    if (patch != null) {
      // Two spellings are tried: the normalized key, and the same key with CP1252 characters
      // folded to their 0x80-range code points.
      String norm = new String(key(key), StandardCharsets.UTF_8);
      String repaired = new String(key(toLatin1(key)), StandardCharsets.UTF_8);
      String patched = patch.files.contains(norm) ? norm : patch.files.contains(repaired) ? repaired : null;
      if (patched != null) {
        try {
          // Serves the patched file's bytes with a 200; if the file cannot be read, the server is
          // asked instead.
          return respond(readAll(new FileInputStream(patchFile(patched))),
            key, request.getRequestHeaders());
        } catch (IOException bug) {
          return proxy(path.substring(PREFIX.length()), request.getUrl().getEncodedQuery(), request.getRequestHeaders());
        }
      }
      // Removed files are 404; stale ones go to the server, never to the base store.
      if (patch.removed.contains(norm) || patch.removed.contains(repaired)) {
        return text(404, "Not Found", "removed by a patch");
      }
      // allStale sends every file that is neither patched nor removed to the server rather than to
      // the base store.
      if (patch.allStale || patch.pending.contains(norm) || patch.pending.contains(repaired)) {
        return proxy(path.substring(PREFIX.length()), request.getUrl().getEncodedQuery(), request.getRequestHeaders());
      }
    }

    Build build = active;
    if (build != null) {
      // The base lookup tries the decoded key first, then its CP1252-folded variant, but only when
      // folding changed something.
      Entry hit = build.find(key(key));
      if (hit == null) {
        String repaired = toLatin1(key);
        if (!repaired.equals(key)) hit = build.find(key(repaired));
      }
      if (hit != null) {
        try {
          // respond reads and inflates the whole entry into memory before answering, so a failure
          // surfaces here rather than mid-stream.
          return respond(build, hit, key, request.getRequestHeaders());
        } catch (Exception bug) {
          // Unreadable entry: fall back to the server.
        }
      }
    }
    return proxy(path.substring(PREFIX.length()), request.getUrl().getEncodedQuery(), request.getRequestHeaders());
  }

  private WebResourceResponse respond(Build build, Entry e, String key, Map<String, String> headers)
    throws IOException, DataFormatException {
    return respond(read(build, e), key, headers);
  }

  /**
   * Reads the entry's bytes from its part file at the recorded offset: stored entries are copied
   * as is, and deflated ones are inflated to exactly size bytes.
   */
  private static byte[] read(Build build, Entry e) throws IOException, DataFormatException {
    FileChannel channel = build.channel(e.part);
    if (e.method == METHOD_DEFLATE) {
      // One spare zero byte follows the stored data because an Inflater in nowrap mode may need an
      // extra input byte to finish.
      byte[] packed = new byte[(int) e.stored + 1];
      readFully(channel, ByteBuffer.wrap(packed, 0, (int) e.stored), e.offset);
      byte[] out = new byte[(int) e.size];
      // nowrap means the data is raw deflate with no zlib header or checksum.
      Inflater inflater = new Inflater(true);
      try {
        inflater.setInput(packed);
        int done = 0;
        while (done < out.length) {
          int wrote = inflater.inflate(out, done, out.length - done);
          // A zero-byte inflate ends the loop only when no further progress is possible; otherwise
          // it retries.
          if (wrote == 0) {
            if (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()) break;
          } else done += wrote;
        }
        // Data that stops short of size, for example 900 of 1000 bytes, counts as a corrupt entry,
        // and serve falls back to the server.
        if (done != out.length) throw new DataFormatException("short file");
        return out;
      } finally {
        inflater.end();
      }
    }
    byte[] out = new byte[(int) e.size];
    readFully(channel, ByteBuffer.wrap(out), e.offset);
    return out;
  }

  private static WebResourceResponse respond(byte[] body, String key, Map<String, String> headers) {
    // Content-Length is exact because the whole body is already in memory.
    Map<String, String> out = baseHeaders();
    out.put("Content-Length", String.valueOf(body.length));
    return new WebResourceResponse(mime(key), null, 200, "OK", out, new ByteArrayInputStream(body));
  }

  private WebResourceResponse proxy(String key, String query, Map<String, String> headers) {
    try {
      // The raw encoded path and query are appended; for example key maps/a%20b.png with query v=2
      // requests server plus maps/a%20b.png?v=2.
      HttpURLConnection connection = (HttpURLConnection) new URL(server + key + (query != null ? "?" + query : "")).openConnection();
      // Ten seconds to connect and thirty per read; a timeout is an IOException and becomes the
      // 503 below.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(30000);

      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) {
        // Redirects are reported rather than passed on.
        return text(502, "Bad Gateway", "redirect");
      }

      boolean error = status >= 400;
      // getErrorStream may return null, for example for an error with no body, in which case an
      // empty body is sent.
      InputStream stream = error ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) stream = new ByteArrayInputStream(new byte[0]);

      String mime = "application/octet-stream";
      String encoding = null;
      String contentType = connection.getContentType();
      if (contentType != null) {
        // Splits the Content-Type; for example text/plain; charset=UTF-8 gives mime text/plain and
        // encoding UTF-8, and other parameters are ignored.
        String[] parts = contentType.split(";");
        mime = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
          String option = parts[i].trim();
          if (option.toLowerCase(Locale.ROOT).startsWith("charset=")) encoding = option.substring("charset=".length());
        }
      }

      Map<String, String> out = baseHeaders();
      String length = connection.getHeaderField("Content-Length");
      // Only Content-Length is copied from the server; the other upstream headers are replaced by
      // the base set.
      if (length != null) out.put("Content-Length", length);
      String reason = connection.getResponseMessage();
      if (reason == null || reason.isEmpty()) reason = error ? "Error" : "OK";
      // The open stream is handed to the WebView, which reads the body after this method returns.
      return new WebResourceResponse(mime, encoding, status, reason, out, stream);
    } catch (IOException bug) {
      return text(503, "Service Unavailable", "offline");
    }
  }

  /**
   * Headers added to every response this class builds, local or proxied.
   */
  private static Map<String, String> baseHeaders() {
    Map<String, String> out = new HashMap<>();
    // Lets the page read the served bytes across origins.
    out.put("Access-Control-Allow-Origin", "*");
    // no-store keeps the WebView from caching, so overlay and build changes take effect on the
    // next request.
    out.put("Cache-Control", "no-store");
    return out;
  }

  /**
   * Short JSON answers with the given status; the body is encoded in UTF-8 and labelled utf-8.
   */
  private static WebResourceResponse text(int status, String reason, String body) {
    return new WebResourceResponse("application/json", "utf-8", status, reason, baseHeaders(),
      new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Case-insensitive header lookup; returns null when the map is null or lacks the name.
   */
  private static String header(Map<String, String> headers, String name) {
    if (headers == null) return null;
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
    }
    return null;
  }

  private static String mime(String key) {
    // The extension follows the last dot and is lower-cased, so Maps/A.PNG gives png; a name with
    // no dot looks up the empty extension.
    int dot = key.lastIndexOf('.');
    String extension = dot == -1 ? "" : key.substring(dot + 1).toLowerCase(Locale.ROOT);
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    // Game data is never served as HTML.
    if (mime == null || mime.contains("html")) return "application/octet-stream";
    return mime;
  }

  // --- index ---

  /** Lookup key: forward slashes, no leading slash, lower case, UTF-8. */
  static byte[] key(String path) {
    // For example \Maps\A.PNG gives maps/a.png; these bytes are compared unsigned against index
    // names, so the index must be sorted by the same form.
    String p = path.replace('\\', '/');
    while (p.startsWith("/")) p = p.substring(1);
    return p.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Characters past U+00FF found in CP1252 become the character 0x80 plus
   * their position there; all others are kept.
   */
  static String toLatin1(String s) {
    // The builder is created only at the first folded character, so a string with none is returned
    // as the same instance.
    StringBuilder out = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only characters above U+00FF are looked up; a character at position 3 of the table becomes
      // U+0083.
      int b = c > 0xFF ? CP1252.indexOf(c) : -1;
      if (b >= 0) {
        if (out == null) out = new StringBuilder(s.substring(0, i));
        out.append((char) (0x80 + b));
      } else if (out != null) out.append(c);
    }
    return out == null ? s : out.toString();
  }
  /**
   * Thirty-two entries, one for each code point from 0x80 to 0x9F that toLatin1 can produce; their
   * order fixes the folded values.
   */
  private static final String CP1252 = "\u20AC\u0081\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\u008D\u017D\u008F"
    + "\u0090\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\u009D\u017E\u0178";

  /** Fills the buffer from the given position; fails if the channel ends early. */
  private static void readFully(FileChannel channel, ByteBuffer target, long position) throws IOException {
    // Positional reads leave the channel's own position untouched, so requests sharing one channel
    // do not disturb each other.
    while (target.hasRemaining()) {
      int read = channel.read(target, position);
      if (read < 0) throw new IOException("part ends early");
      position += read;
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    // The try-with-resources closes the caller's stream, even on failure.
    try (in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] bytes = new byte[65536];
      for (int read; (read = in.read(bytes)) != -1; ) out.write(bytes, 0, read);
      return out.toByteArray();
    }
  }

  /** Files overlaying the installed build, persisted between launches. */
  public synchronized Overlay overlay() {
    Build build = active;
    if (build == null) { overlay = null; return null; }
    Overlay current = overlay;
    // Builds are told apart by the manifest's version string; a missing version counts as the
    // empty string.
    String version = build.manifest.optString("version", "");
    if (current != null && current.build.equals(version)) return current;
    // A different build: start an empty overlay and drop files patched for the old one.
    current = new Overlay();
    current.build = version;
    current.gen = build.manifest.optInt("patch", 0);
    // Every file in patchDir is deleted, because patched files belong to a single build.
    File[] stale = patchDir.listFiles();
    if (stale != null) for (File file : stale) file.delete();
    overlay = current;
    // Persisted at once so that patches.json matches the new build.
    saveOverlay();
    return current;
  }

  /** Marks files stale before their bytes are re-fetched. */
  public synchronized void patchPending(Collection<String> keys) {
    Overlay current = overlay();
    if (current == null) return;
    for (String key : keys) {
      // A pending key hides the base entry and sends requests to the server until patchDone lands
      // the file.
      current.pending.add(key);
      current.files.remove(key);
      current.removed.remove(key);
    }
    saveOverlay();
  }

  /** Lands one fetched file. A null body marks the file removed. */
  public void patchDone(String key, byte[] body) throws IOException {
    // Reads the field instead of calling overlay(), so patchPending or patchAllStale must have set
    // up the overlay first; the change reaches patches.json only through a later saveOverlay, for
    // example from patchFinished.
    Overlay current = overlay;
    if (current == null) return;
    if (body != null) {
      File target = patchFile(key);
      File staging = new File(target.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(staging)) {
        out.write(body);
      }
      // The old file is removed first because renameTo may not replace an existing target; a
      // failed delete that leaves the file in place aborts.
      if (!target.delete() && target.exists()) throw new IOException("Cannot replace " + target.getName());
      if (!staging.renameTo(target)) throw new IOException("Cannot write " + target.getName());
      // The key is added only after the rename, so serve() never sees it before its file is in
      // place.
      current.files.add(key);
    } else {
      current.removed.add(key);
    }
    current.pending.remove(key);
  }

  /** Records the patch generation reached. */
  public synchronized void patchFinished(int gen) {
    Overlay current = overlay;
    if (current == null) return;
    // allStale is left as it is; only a new build resets it, through overlay().
    current.gen = gen;
    saveOverlay();
  }

  /** Marks the whole overlay stale and adopts the signalled generation. */
  public synchronized void patchAllStale(int gen) {
    Overlay current = overlay();
    if (current == null) return;
    current.allStale = true;
    current.gen = gen;
    saveOverlay();
  }

  File patchFile(String key) {
    // File name derived from the SHA-1 of the key.
    try {
      // SHA-1 gives a fixed 40-character hex name whatever the key holds, such as slashes or
      // non-ASCII text.
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest(key.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
      return new File(patchDir, hex.toString());
    } catch (Exception bug) {
      // Java platforms must provide SHA-1, so this is not expected to throw.
      throw new IllegalStateException(bug);
    }
  }

  private Overlay loadOverlay() {
    File file = new File(dir, "patches.json");
    try {
      if (!file.exists()) return null;
      JSONObject json = new JSONObject(new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
      Overlay current = new Overlay();
      current.build = json.optString("build", "");
      current.gen = json.optInt("gen", 0);
      current.allStale = json.optBoolean("allStale", false);
      addAll(current.files, json.optJSONArray("files"));
      addAll(current.removed, json.optJSONArray("removed"));
      addAll(current.pending, json.optJSONArray("pending"));
      Build build = active;
      // An overlay saved for another build version is dropped, and overlay() starts a fresh one on
      // its next call.
      return build != null && current.build.equals(build.manifest.optString("version", "")) ? current : null;
    } catch (Exception bug) {
      return null;
    }
  }

  private synchronized void saveOverlay() {
    Overlay current = overlay;
    if (current == null) return;
    try {
      JSONObject json = new JSONObject();
      json.put("build", current.build);
      json.put("gen", current.gen);
      json.put("allStale", current.allStale);
      // The sets are copied into snapshots before being turned into JSON arrays.
      json.put("files", new JSONArray(new HashSet<>(current.files)));
      json.put("removed", new JSONArray(new HashSet<>(current.removed)));
      json.put("pending", new JSONArray(new HashSet<>(current.pending)));
      File staging = new File(dir, "patches.json.tmp");
      try (FileOutputStream out = new FileOutputStream(staging)) {
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
      File target = new File(dir, "patches.json");
      // Deleted first, as in patchDone; failures of the delete or the rename are ignored, like
      // every error here.
      target.delete();
      staging.renameTo(target);
    } catch (Exception bug) {
      // Persistence must never break serving.
    }
  }

  private static void addAll(Set<String> into, JSONArray from) {
    // A missing array leaves the set as it is.
    if (from == null) return;
    for (int i = 0; i < from.length(); i++) into.add(from.optString(i));
  }

  /** Normalized patch keys; sets are concurrent because serve() reads off-thread. */
  static final class Overlay {
    /**
     * Version of the build this overlay belongs to; gen is the last recorded patch generation, and
     * allStale routes every unpatched file to the server.
     */
    String build = "";
    int gen = 0;
    boolean allStale = false;
    final Set<String> files = ConcurrentHashMap.newKeySet();
    final Set<String> removed = ConcurrentHashMap.newKeySet();
    final Set<String> pending = ConcurrentHashMap.newKeySet();
  }

  /**
   * One installed build: its manifest, the mapped index, and part channels opened on demand and
   * keyed by part id.
   */
  private final class Build {
    final JSONObject manifest;
    final MappedByteBuffer index;
    final int count;
    final int blobStart;
    /**
     * Concurrent because serve() threads read it without the lock; only channel() adds to it.
     */
    final Map<Integer, FileChannel> channels = new ConcurrentHashMap<>();
    /**
     * Filled once in the constructor and only read afterwards.
     */
    final Map<Integer, String> partFiles = new HashMap<>();

    Build(JSONObject manifest, File indexFile) throws Exception {
      this.manifest = manifest;
      try (RandomAccessFile raf = new RandomAccessFile(indexFile, "r")) {
        // The mapping stays valid after the file is closed, so no handle to the index is kept.
        index = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
      }
      index.order(ByteOrder.LITTLE_ENDIAN);
      if (index.get(0) != 'W' || index.get(1) != 'R' || index.get(2) != 'I' || index.get(3) != 'X') {
        throw new IOException("not a game data index");
      }
      count = index.getInt(8);
      // Names start right after the records; for example 1000 records put them at 16 + 1000 * 32 =
      // 32016.
      blobStart = HEADER_SIZE + count * RECORD_SIZE;
      JSONArray parts = manifest.getJSONArray("parts");
      for (int i = 0; i < parts.length(); i++) {
        JSONObject part = parts.getJSONObject(i);
        partFiles.put(part.getInt("id"), part.getString("file"));
      }
    }

    /**
     * Binary search over records sorted by the unsigned byte order of their names. A record holds
     * the name offset in the blob at 0, the name length at 4, the method at 6, the part at 8, the
     * offset at 12, the stored size at 20 and the full size at 24.
     */
    Entry find(byte[] key) {
      int lo = 0, hi = count - 1, found = -1;
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        int pos = HEADER_SIZE + mid * RECORD_SIZE;
        // A negative result means the record's name sorts before the key, so the search moves up.
        int cmp = compare(blobStart + index.getInt(pos), index.getShort(pos + 4) & 0xFFFF, key);
        if (cmp == 0) { found = pos; break; }
        if (cmp < 0) lo = mid + 1; else hi = mid - 1;
      }
      if (found == -1) return null;
      // The two sizes are unsigned 32-bit values, masked into longs.
      return new Entry(index.get(found + 6) & 0xFF,
        index.getInt(found + 8),
        index.getLong(found + 12),
        index.getInt(found + 20) & 0xFFFFFFFFL,
        index.getInt(found + 24) & 0xFFFFFFFFL);
    }

    private int compare(int start, int len, byte[] key) {
      int shared = Math.min(len, key.length);
      for (int i = 0; i < shared; i++) {
        int a = index.get(start + i) & 0xFF, b = key[i] & 0xFF;
        if (a != b) return a - b;
      }
      // On a shared prefix the shorter name sorts first, so maps sorts before maps/a.
      return len - key.length;
    }

    FileChannel channel(int part) throws IOException {
      // Open parts are returned without locking; the locked re-check below keeps two threads from
      // opening the same part twice.
      FileChannel existing = channels.get(part);
      if (existing != null) return existing;
      String file = partFiles.get(part);
      // Part ids come from the manifest's parts array; an id missing there fails the read.
      if (file == null) throw new IOException("unknown part " + part);
      synchronized (channels) {
        FileChannel created = channels.get(part);
        if (created == null) {
          // Part files are resolved inside dir and stay open until reload() replaces the build.
          created = new RandomAccessFile(new File(dir, file), "r").getChannel();
          channels.put(part, created);
        }
        return created;
      }
    }
  }

  /**
   * Location of one file: which part, where in it, how many bytes are stored there, and its size
   * once inflated.
   */
  private static final class Entry {
    final int method;
    final int part;
    final long offset;
    final long stored;
    final long size;
    Entry(int method, int part, long offset, long stored, long size) {
      this.method = method;
      this.part = part;
      this.offset = offset;
      this.stored = stored;
      this.size = size;
    }
  }
}
