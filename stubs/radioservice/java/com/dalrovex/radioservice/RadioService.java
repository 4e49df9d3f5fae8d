/*
 * Serves the station, settings, image, page and stream requests the app makes. Answers come from
 * resources loaded once in the constructor, which also indexes each station under each of its
 * stream u_ids and its script id, if it has one. start() runs acceptLoop on a daemon pool, which
 * hands accepted sockets to serve. serve parses the request line, logs the target, reads headers
 * and body, and passes the request to handle, which dispatches by path. requests() and
 * streamUserAgents() copy the two logs under their list locks. stop() sets the flag the loops
 * check, then closes the server socket and the tracked connections.
 */
package com.dalrovex.radioservice;

import com.dalrovex.alarmclock.Genres;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small stand-in for the app's radio service, for tests and the start program. It is not the
 * real service: it answers from its own data files (classpath "/radioservice/": stations.json,
 * settings.json, stream.mp3, station.png), binds only to 127.0.0.1, and every streaming response
 * ends by itself (after {@link #STREAM_SECONDS} seconds, on stop(), or when the client goes away).
 * "{base}" in the data files is replaced by this instance's base URL.
 *
 * <p>Endpoints: GET /m/s, POST /getStationsByIds, GET /settingsFromServer, GET /addstat,
 * GET /images/i&lt;id&gt;.png, GET /page/&lt;stationId&gt; (page of a dynamic-script station),
 * GET /stream/&lt;u_id&gt; (looped MP3, ICY metadata on "Icy-MetaData: 1"). Anything else is 404,
 * malformed input 400.
 *
 * <p>It speaks minimal HTTP/1.1 on a plain ServerSocket, one request per connection
 * ("Connection: close"), because the JDK HttpServer capitalises header names ("Icy-metaint"),
 * while ExoPlayer looks up "icy-metaint" case-sensitively in the header map of the JVM's
 * HttpURLConnection used under Robolectric. Streams are close-delimited, as ICY servers send them.
 */
public class RadioService {
    static final int ALL_COUNTRIES = 174;
    static final int DEFAULT_COUNT = 40;
    static final int META_INT = 8192;
    /** Upper bound of one stream response. */
    static final int STREAM_SECONDS = 60;
    /** Sent at once so a player can start; afterwards about twice the file's 64 kbps. */
    static final int BURST_BYTES = 64 * 1024;
    static final int BYTES_PER_SECOND = 16000;
    /** The song title changes every this many metadata blocks. */
    static final int BLOCKS_PER_SONG = 16;
    /** Data-only keys that are not part of the app's station JSON. */
    static final Set<String> PRIVATE_KEYS = Set.of("songs");
    static final Pattern IMAGE = Pattern.compile("/images/i(\\d+)\\.png");
    static final Pattern PAGE = Pattern.compile("/page/(\\d+)");
    static final Map<Integer, String> REASONS = Map.of(200, "OK", 400, "Bad Request", 404, "Not Found",
            500, "Internal Server Error");

    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "radioservice");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final String base;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<JsonObject> stations = new ArrayList<>();
    private final JsonArray newStationsIds;
    private final JsonObject settings;
    private final Map<Long, JsonObject> streams = new HashMap<>(); // u_id or script id -> station
    private final byte[] audio;
    private final byte[] png;
    private volatile boolean stopped;

    private final List<String> userAgents = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** One parsed request; header names are case-insensitive. */
    private record Request(Socket socket, String method, String path, Map<String, String> query,
                           Map<String, String> headers, byte[] body) {}

    /** Thrown for malformed input; answered with 400. */
    private static class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        BadRequest(String m) { super(m); }
    }

    private RadioService(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        base = "http://127.0.0.1:" + server.getLocalPort();
        try {
            audio = resource("stream.mp3");
            png = resource("station.png");
            JsonObject data = JsonParser.parseString(text("stations.json")).getAsJsonObject();
            settings = JsonParser.parseString(text("settings.json")).getAsJsonObject();
            newStationsIds = data.getAsJsonArray("newStationsIds");
            for (JsonElement e : data.getAsJsonArray("stations")) {
                JsonObject st = e.getAsJsonObject();
                stations.add(st);
                for (JsonElement uid : st.getAsJsonArray("u_ids")) streams.put(uid.getAsLong(), st);
                if (st.has("dyncamicScript"))
                    streams.put(st.getAsJsonObject("dyncamicScript").get("id").getAsLong(), st);
            }
        } catch (RuntimeException e) {
            server.close();
            throw e;
        }
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static RadioService start(int port) {
        RadioService s;
        try {
            s = new RadioService(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start radio service stand-in", e);
        }
        s.pool.execute(s::acceptLoop);
        return s;
    }

    public String baseUrl() { return base; }

    /** Stops at once: closes the port and every open connection, so running streams end too. */
    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket c : open) closeQuietly(c);
        pool.shutdownNow();
    }

    /** Snapshots, in arrival order. */
    public List<String> streamUserAgents() { return snapshot(userAgents); }
    public List<String> requests() { return snapshot(requests); }

    public static void main(String[] args) {
        RadioService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        try {
            Thread.currentThread().join(); // runs until the process is ended
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    private static <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    private String text(String name) {
        return new String(resource(name), StandardCharsets.UTF_8).replace("{base}", base);
    }

    private static byte[] resource(String name) {
        try (InputStream in = RadioService.class.getResourceAsStream("/radioservice/" + name)) {
            if (in == null) throw new IllegalStateException("missing resource /radioservice/" + name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(Socket c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket c = server.accept();
                open.add(c);
                pool.execute(() -> serve(c));
            } catch (IOException | RuntimeException e) { // closed by stop(), or pool shut down
                if (stopped) return;
            }
        }
    }

    private void serve(Socket c) {
        try (c; InputStream in = new BufferedInputStream(c.getInputStream());
             OutputStream out = new BufferedOutputStream(c.getOutputStream())) {
            c.setSoTimeout(15000);
            String line = readLine(in);
            if (line.isEmpty()) return;
            String[] parts = line.split(" ");
            if (parts.length != 3 || !parts[1].startsWith("/") || !parts[2].startsWith("HTTP/1.")) {
                respond(out, 400, "text/plain", "bad request line");
                return;
            }
            requests.add(parts[1]);
            try {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon <= 0) throw new BadRequest("bad header line");
                    headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                int q = parts[1].indexOf('?');
                Request r = new Request(c, parts[0], q < 0 ? parts[1] : parts[1].substring(0, q),
                        query(q < 0 ? null : parts[1].substring(q + 1)), headers, readBody(in, headers));
                handle(r, out);
            } catch (BadRequest e) {
                respond(out, 400, "text/plain", "bad request: " + e.getMessage());
            } catch (RuntimeException e) {
                respond(out, 500, "text/plain", "error: " + e);
            }
        } catch (IOException e) {
            // the client went away or stop() closed the connection
        } finally {
            open.remove(c);
        }
    }

    /** One line in ISO-8859-1 without CR LF; "" at end of input before any byte. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                if (sb.length() == 0) return "";
                throw new BadRequest("truncated request");
            }
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String len = headers.get("Content-Length");
        return len == null ? new byte[0] : readExactly(in, (int) parseLong(len, "Content-Length"));
    }

    private static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) throw new BadRequest("truncated body");
        return b;
    }

    private void handle(Request r, OutputStream out) throws IOException {
        String path = r.path();
        Map<String, String> q = r.query();
        Matcher m;
        if (!r.method().equals(path.equals("/getStationsByIds") ? "POST" : "GET")) {
            respond(out, 404, "text/plain", "not found"); // only the methods the app uses exist
        } else if (path.equals("/getStationsByIds")) {
            stationsByIds(r, out);
        } else if (path.equals("/m/s")) {
            searchStations(q, out);
        } else if (path.equals("/settingsFromServer")) {
            JsonObject o = new JsonObject();
            o.add("settingsFromServer", settings);
            respondJson(out, o);
        } else if (path.equals("/addstat")) {
            for (String k : new String[]{"rid", "ruid", "t"}) number(q, k, null);
            System.out.println("[radioservice] addstat " + q);
            respond(out, 200, "text/plain", "ok");
        } else if ((m = IMAGE.matcher(path)).matches() && station(parseLong(m.group(1), "id"), true) != null) {
            respond(out, 200, "image/png", png);
        } else if ((m = PAGE.matcher(path)).matches() && hasScript(station(parseLong(m.group(1), "id"), false))) {
            page(station(parseLong(m.group(1), "id"), false), out);
        } else if (path.startsWith("/stream/")) {
            userAgents.add(r.headers().getOrDefault("User-Agent", ""));
            long uid = parseLong(path.substring("/stream/".length()), "u_id");
            JsonObject st = streams.get(uid);
            if (st == null) respond(out, 404, "text/plain", "unknown stream " + uid);
            else stream(st, "1".equals(r.headers().get("Icy-MetaData")), r.socket(), out);
        } else {
            respond(out, 404, "text/plain", "not found");
        }
    }

    private void searchStations(Map<String, String> q, OutputStream out) throws IOException {
        int offset = (int) number(q, "o", 0L);
        int genre = (int) number(q, "g", 1L);
        int country = (int) number(q, "c", (long) ALL_COUNTRIES);
        int count = (int) number(q, "co", (long) DEFAULT_COUNT);
        if (offset < 0 || count < 0 || genre < 1 || genre > Genres.genres.length)
            throw new BadRequest("o, co, or g out of range");
        String genreName = Genres.genres[genre - 1];
        String name = q.getOrDefault("n", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject st : stations) {
            if (country != ALL_COUNTRIES && st.get("country_id").getAsInt() != country) continue;
            if (!genreName.isEmpty() && !genreName.equals(st.get("genre").getAsString())) continue;
            if (!st.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name)) continue;
            found.add(st);
        }
        JsonObject o = new JsonObject();
        o.add("stations", publicCopies(found.subList(Math.min(offset, found.size()),
                (int) Math.min((long) offset + count, found.size()))));
        o.add("newStationsIds", newStationsIds);
        respondJson(out, o);
    }

    private void stationsByIds(Request r, OutputStream out) throws IOException {
        Set<Long> ids = new HashSet<>();
        try {
            JsonObject body = JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement id : body.getAsJsonArray("ids")) ids.add(id.getAsJsonPrimitive().getAsLong());
        } catch (RuntimeException e) { // syntax, missing "ids", or a non-number id
            throw new BadRequest("body must be {\"ids\":[numbers...]}");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject st : stations)
            if (ids.contains(st.get("id").getAsLong()) || oldIds(st).stream().anyMatch(ids::contains))
                found.add(st);
        JsonObject o = new JsonObject();
        o.add("stations", publicCopies(found));
        respondJson(out, o);
    }

    private void page(JsonObject st, OutputStream out) throws IOException {
        String url = base + "/stream/" + st.getAsJsonObject("dyncamicScript").get("id").getAsLong();
        String name = st.get("name").getAsString().replace("&", "&amp;").replace("<", "&lt;");
        respond(out, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>" + name
                + "</title></head>\n<body><h1>" + name + "</h1>\n<div id=\"player\" data-stream=\""
                + url + "\">Listen live</div>\n</body></html>\n");
    }

    /** Loops stream.mp3, with an ICY title block every META_INT audio bytes when asked for. */
    private void stream(JsonObject st, boolean icy, Socket socket, OutputStream out) throws IOException {
        // Watchdog: a client that stops reading would block a write for ever, so the connection is
        // closed shortly after the time limit in any case.
        CompletableFuture.delayedExecutor(STREAM_SECONDS + 2, TimeUnit.SECONDS).execute(() -> closeQuietly(socket));
        List<String> songs = new ArrayList<>();
        if (st.has("songs")) for (JsonElement s : st.getAsJsonArray("songs")) songs.add(s.getAsString());
        if (songs.isEmpty()) songs.add(st.get("name").getAsString());
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: "
                + st.get("name").getAsString().replaceAll("[^\\x20-\\x7e]", "?") + "\r\n"
                + (icy ? "icy-metaint: " + META_INT + "\r\n" : "")
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        long t0 = System.currentTimeMillis(), end = t0 + STREAM_SECONDS * 1000L;
        long sent = 0;
        int pos = 0, sinceMeta = 0, block = 0;
        String lastTitle = null;
        try {
            while (!stopped && System.currentTimeMillis() < end) {
                int n = Math.min(4096, audio.length - pos);
                if (icy) n = Math.min(n, META_INT - sinceMeta);
                out.write(audio, pos, n);
                pos = (pos + n) % audio.length;
                sent += n;
                sinceMeta += n;
                if (icy && sinceMeta == META_INT) {
                    String title = songs.get((block++ / BLOCKS_PER_SONG) % songs.size());
                    out.write(title.equals(lastTitle) ? new byte[1] : metaBlock(title));
                    lastTitle = title;
                    sinceMeta = 0;
                }
                out.flush();
                long ahead = Math.max(0, sent - BURST_BYTES) * 1000 / BYTES_PER_SECOND
                        - (System.currentTimeMillis() - t0);
                if (ahead > 0) Thread.sleep(Math.min(ahead, 1000));
            }
        } catch (IOException | InterruptedException e) {
            // client went away or the service stops: the stream just ends
        }
    }

    static byte[] metaBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int n = Math.min(255, (text.length + 15) / 16);
        byte[] b = new byte[1 + n * 16];
        b[0] = (byte) n;
        System.arraycopy(text, 0, b, 1, Math.min(text.length, n * 16));
        return b;
    }

    private static boolean hasScript(JsonObject st) {
        return st != null && st.has("dyncamicScript");
    }

    /** A station by current id, or, if withOld, also by one of its oldIds. */
    private JsonObject station(long id, boolean withOld) {
        for (JsonObject st : stations)
            if (st.get("id").getAsLong() == id || (withOld && oldIds(st).contains(id))) return st;
        return null;
    }

    private static List<Long> oldIds(JsonObject st) {
        List<Long> l = new ArrayList<>();
        if (st.has("oldIds")) for (JsonElement e : st.getAsJsonArray("oldIds")) l.add(e.getAsLong());
        return l;
    }

    private static JsonArray publicCopies(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject st : list) {
            JsonObject c = st.deepCopy();
            PRIVATE_KEYS.forEach(c::remove);
            a.add(c);
        }
        return a;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        try {
            for (String part : raw.split("&")) {
                if (part.isEmpty()) continue;
                int i = part.indexOf('=');
                String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new BadRequest("bad query encoding");
        }
        return q;
    }

    /** The parameter as a number; def when absent or empty, or 400 if def is null. */
    private static long number(Map<String, String> q, String key, Long def) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) {
            if (def == null) throw new BadRequest("missing " + key);
            return def;
        }
        return parseLong(v, key);
    }

    private static long parseLong(String v, String what) {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new BadRequest(what + " is not a number: " + v);
        }
    }

    private void respondJson(OutputStream out, JsonElement body) throws IOException {
        respond(out, 200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void respond(OutputStream out, int code, String type, String body) throws IOException {
        respond(out, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + REASONS.get(code) + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
