// Stand-in for the FilmStudio studio server: https://<slug>.estudios.example (and the bare
// https://estudios.example, which holds no studio), with the device API the app calls
// (/api/workspace, /api/device/link, /api/device/sync, /api/device/seen, /api/device/unlink).
// Test code only: state lives in memory and every answer is computed from it; tests and the start
// harness fill it through the Java calls below. TLS comes from Conscrypt (see BUILD.md).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StudioServer {
    public static final String DOMAIN = "estudios.example";
    public static final int PAGE = 20;
    static final Set<String> DEVICE_ROUTES = Set.of("GET /api/device/sync", "POST /api/device/seen", "POST /api/device/unlink");
    static final String EXPIRED = "Este código ya no vale. Pide uno nuevo en FilmStudio.";

    /** A studio; its fields may be changed by tests at any time (the next reply shows them). */
    public static final class Studio {
        public final String slug;
        public volatile String name, accentLight = "#B4272D", accentDark = "#FF8A80", tz = "Europe/Madrid";
        final List<JSONObject> events = new ArrayList<>();
        final Set<Long> seen = new LinkedHashSet<>();
        String summary = "{\"shoots\":[],\"deliveries\":[],\"shortcuts\":[]}";
        Studio(String slug, String name) { this.slug = slug; this.name = name; }
        JSONObject json() {
            return obj("slug", slug, "name", name, "accent_light", accentLight, "accent_dark", accentDark, "tz", tz);
        }
    }

    private record User(String slug, String name, String role, String level, String theme) {
        JSONObject json() { return obj("name", name, "role", role, "level", level, "theme", theme); }
    }

    private record Device(String token, String id, User user) {}

    private static StudioServer instance;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Studio> studios = new HashMap<>();
    private final Map<String, User> codes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int failStatus, failTimes;

    private StudioServer() {}

    /** The one server of this JVM (this class loader), started at first call on port 443 of the
     *  loopback address the hosts file gives estudios.example (127.0.0.1). */
    public static synchronized StudioServer get() {
        if (instance == null) {
            StudioServer server = new StudioServer();
            server.start();
            instance = server;
        }
        return instance;
    }

    private void start() {
        try {
            char[] password = "changeit".toCharArray();
            String path = System.getProperty("studio.server.keystore", "target/tls/server.p12");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) { keys.load(in, password); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName(DOMAIN), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "studio-server"); thread.setDaemon(true); return thread;
            }));
            https.createContext("/", this::handle);
            // Threads inherit daemon status: starting from a daemon thread makes the dispatcher one.
            Thread starter = new Thread(https::start, "studio-server-start");
            starter.setDaemon(true); starter.start(); starter.join();
        } catch (Exception e) {
            // Causes seen: not root, no key store, or a copy of this class from another class loader
            // (another Robolectric sandbox) already holds the port.
            throw new IllegalStateException("studio server stand-in did not start on port 443", e);
        }
    }

    // ---- Java API for tests and the start harness ----

    public synchronized void reset() {
        studios.clear(); codes.clear(); devices.clear(); requests.clear();
        failStatus = 0; failTimes = 0;
    }

    /** Adds (or replaces) a studio; change accents and time zone on the returned object. */
    public synchronized Studio addStudio(String slug, String name) {
        Studio studio = new Studio(slug, name);
        studios.put(slug, studio);
        return studio;
    }

    public synchronized Studio studio(String slug) { return studios.get(slug); }

    /** A single-use link code (43 URL-safe base64 chars) for this studio and user. */
    public synchronized String issueCode(String slug, String userName, String role, String level, String theme) {
        String code = randomToken();
        codes.put(code, new User(need(slug).slug, userName, role, level, theme));
        return code;
    }

    /** Links a device directly, as if a code had been used; returns its token. */
    public synchronized String linkDevice(String slug, String userName, String role, String level, String theme) {
        return newDevice(new User(need(slug).slug, userName, role, level, theme)).token;
    }

    /** Adds an event (created_at now, kind "event", public_title "FilmStudio"); returns its id. */
    public synchronized long addEvent(String slug, String channel, String title, String body, String target) {
        Studio studio = need(slug);
        long id = studio.events.size() + 1;
        studio.events.add(obj("id", id, "channel", channel, "kind", "event", "title", title, "body", body,
                "public_title", "FilmStudio", "public_body", "Tienes un aviso nuevo.", "target", target,
                "created_at", Instant.now().getEpochSecond()));
        return id;
    }

    public synchronized void setSummary(String slug, String json) {
        parse(json, true); // must be a JSON object
        need(slug).summary = json;
    }

    public synchronized Set<Long> seenIds(String slug) { return new LinkedHashSet<>(need(slug).seen); }

    public synchronized boolean tokenActive(String token) { return devices.containsKey(token); }

    /** The device id (16 hex) bound to a token, or null. */
    public synchronized String deviceId(String token) {
        Device device = devices.get(token);
        return device == null ? null : device.id;
    }

    /** "METHOD /path" (no query, no host) of every request received since reset(), oldest first. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /**
     * The next {@code times} requests answer {@code status} with {"ok":false}; status 0 closes the
     * connection without an answer. (The JDK's HttpURLConnection retries a GET once after a dropped
     * connection, so dropping a GET for good takes times = 2.)
     */
    public synchronized void failNext(int status, int times) { failStatus = status; failTimes = times; }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] in = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            int status;
            JSONObject reply;
            synchronized (this) {
                requests.add(method + " " + path);
                if (failTimes > 0) {
                    failTimes--;
                    if (failStatus == 0) return; // closed without an answer (see finally)
                    status = failStatus;
                    reply = obj("ok", false);
                } else {
                    Studio studio = host.endsWith("." + DOMAIN)
                            ? studios.get(host.substring(0, host.length() - DOMAIN.length() - 1)) : null;
                    Object[] answer = studio == null ? new Object[] {404, obj("ok", false)}
                            : route(studio, method + " " + path, exchange.getRequestURI().getQuery(), token,
                                    new String(in, StandardCharsets.UTF_8));
                    status = (Integer) answer[0];
                    reply = (JSONObject) answer[1];
                }
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } finally {
            exchange.close();
        }
    }

    private Object[] route(Studio studio, String route, String query, String token, String body) {
        if (route.equals("GET /api/workspace")) return ok(obj("slug", studio.slug, "name", studio.name));
        if (route.equals("POST /api/device/link")) {
            String code = parse(body, false).optString("code", "");
            User user = codes.get(code);
            if (user == null || !user.slug.equals(studio.slug)) {
                return new Object[] {400, obj("ok", false, "message", EXPIRED)};
            }
            codes.remove(code);
            Device device = newDevice(user);
            return ok(obj("ok", true, "token", device.token, "device", obj("id", device.id),
                    "studio", studio.json(), "user", user.json()));
        }
        if (!DEVICE_ROUTES.contains(route)) return new Object[] {404, obj("ok", false)};
        Device device = token == null ? null : devices.get(token);
        if (device == null || !device.user.slug.equals(studio.slug)) return new Object[] {401, obj("ok", false)};
        if (route.equals("POST /api/device/seen")) {
            JSONArray ids = parse(body, false).optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optLong(i) > 0) studio.seen.add(ids.optLong(i));
            return ok(obj("ok", true));
        }
        if (route.equals("POST /api/device/unlink")) {
            devices.remove(token);
            return ok(obj("ok", true));
        }
        long cursor = 0;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("cursor=")) {
                try { cursor = Long.parseLong(pair.substring(7)); } catch (NumberFormatException ignored) { }
            }
        }
        JSONArray events = new JSONArray();
        long last = cursor;
        int after = 0;
        for (JSONObject event : studio.events) {
            if (event.optLong("id") <= cursor) continue;
            if (after++ < PAGE) { events.put(event); last = event.optLong("id"); }
        }
        return ok(obj("ok", true, "studio", studio.json(), "user", device.user.json(), "device", obj("id", device.id),
                "summary", parse(studio.summary, true),
                "server_time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                "events", events, "seen", new JSONArray(studio.seen), "cursor", last, "more", after > PAGE));
    }

    // ---- helpers ----

    private Studio need(String slug) {
        Studio studio = studios.get(slug);
        if (studio == null) throw new IllegalArgumentException("no studio " + slug + " (addStudio first)");
        return studio;
    }

    private Device newDevice(User user) {
        Device device = new Device(randomToken(), String.format("%016x", random.nextLong()), user);
        devices.put(device.token, device);
        return device;
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject parse(String body, boolean strict) {
        try { return new JSONObject(body); } catch (Exception e) {
            if (strict) throw new IllegalArgumentException("not a JSON object: " + body, e);
            return new JSONObject();
        }
    }

    private static Object[] ok(JSONObject body) { return new Object[] {200, body}; }

    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
