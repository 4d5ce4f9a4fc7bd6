/*
 * A stand-in for the SDK's backend, written for this repository from the requests the SDK's own
 * code sends and the replies it reads (SdkAuthService, RequestManager, WTConfig, WTAuth,
 * WTDeferredLookup). It is not the real service. It listens on 127.0.0.1, takes JSON POSTs and
 * answers {"message": ..., "result": ...}:
 *  - a POST to any path it did not hand out is the config request; it checks app_token and
 *    answers a WTConfig whose endpoints are its own paths ("/events", ..., "/auth");
 *  - /auth checks app_token and client_secret, and issues a fresh auth_token plus a wise_id that
 *    stays the same for the same uuid; bad credentials get 403, which the SDK does not retry;
 *  - every other path needs a bearer token it issued (401 otherwise); tokens can be set to expire
 *    after N requests so the SDK's refresh path runs;
 *  - /deferred_lookups answers the configured deep link, or an empty one.
 * Each accepted request is printed as one JSON line on standard output and appended to a
 * JSON-lines file. Tests can start it in-process, read the records and make the next requests fail.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    /** Server settings; the fluent setters return this. */
    public static final class Settings {
        public String appToken = "demo-app-token";
        public String clientSecret = "demo-client-secret";
        public boolean sdkEnabled = true;
        public boolean sdkUpdate = false;
        public long sessionInterval = 1800, subsessionInterval = 300, heartbeatInterval = 21600;
        public int tokenExpiry = 0;            // requests per token; 0 = never expires
        public String deferredLink = null;     // null = no deep link
        public String recordFile = "target/stand-in-server.jsonl"; // null = stdout only

        public Settings appToken(String v) { appToken = v; return this; }
        public Settings clientSecret(String v) { clientSecret = v; return this; }
        public Settings sdkEnabled(boolean v) { sdkEnabled = v; return this; }
        public Settings sdkUpdate(boolean v) { sdkUpdate = v; return this; }
        public Settings sessionInterval(long v) { sessionInterval = v; return this; }
        public Settings subsessionInterval(long v) { subsessionInterval = v; return this; }
        public Settings heartbeatInterval(long v) { heartbeatInterval = v; return this; }
        public Settings tokenExpiry(int v) { tokenExpiry = v; return this; }
        public Settings deferredLink(String v) { deferredLink = v; return this; }
        public Settings recordFile(String v) { recordFile = v; return this; }
    }

    /** The WTConfigEndpoints keys; each is served at "/" + key. */
    public static final List<String> ENDPOINTS = List.of("events", "screens", "sessions", "sdk_clicks",
            "push_tokens", "package_infos", "attributions", "click_matches", "deferred_lookups",
            "heartbeats", "auth");

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Settings settings;
    private final Map<String, AtomicInteger> tokens = new ConcurrentHashMap<>(); // token -> uses
    private final Map<String, String> wiseIds = new ConcurrentHashMap<>();       // uuid -> wise_id
    private final List<Map<String, Object>> records = new ArrayList<>();
    private int failCount, failStatus;
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer() { this(new Settings()); }
    public StandInServer(Settings settings) { this.settings = settings; }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public synchronized StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); executor.shutdownNow(); server = null; }
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** The next {@code count} POSTs are answered with {@code status} and not recorded. */
    public synchronized void failNext(int count, int status) { failCount = count; failStatus = status; }

    /** Every accepted request so far: {"endpoint", "path", "body"}. */
    public synchronized List<Map<String, Object>> records() { return new ArrayList<>(records); }

    public synchronized List<Map<String, Object>> records(String endpoint) {
        return records.stream().filter(r -> endpoint.equals(r.get("endpoint"))).toList();
    }

    private synchronized boolean takeFailure() {
        if (failCount <= 0) return false;
        failCount--;
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "only POST is served", null); return; }
            if (takeFailure()) { reply(ex, failStatus, "injected failure", null); return; }
            String path = ex.getRequestURI().getPath();
            JsonObject body;
            try {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) { reply(ex, 400, "body is not a JSON object", null); return; }
            String endpoint = path.length() > 1 && ENDPOINTS.contains(path.substring(1)) ? path.substring(1) : "config";
            switch (endpoint) {
                case "config" -> {
                    if (!settings.appToken.equals(str(body, "app_token"))) { reply(ex, 403, "unknown app_token", null); return; }
                    record(endpoint, path, body);
                    reply(ex, 200, "ok", config());
                }
                case "auth" -> {
                    if (!settings.appToken.equals(str(body, "app_token"))
                            || !settings.clientSecret.equals(str(body, "client_secret"))) {
                        reply(ex, 403, "invalid app_token or client_secret", null); return;
                    }
                    String uuid = str(body, "uuid");
                    String wiseId = uuid == null ? UUID.randomUUID().toString()
                            : wiseIds.computeIfAbsent(uuid, u -> UUID.randomUUID().toString());
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, new AtomicInteger());
                    record(endpoint, path, body);
                    JsonObject result = new JsonObject();
                    result.addProperty("auth_token", token);
                    result.addProperty("wise_id", wiseId);
                    reply(ex, 200, "ok", result);
                }
                default -> {
                    if (!tokenValid(ex.getRequestHeaders().getFirst("Authorization"))) {
                        reply(ex, 401, "invalid or expired token", null); return;
                    }
                    record(endpoint, path, body);
                    JsonObject result = new JsonObject();
                    if (endpoint.equals("deferred_lookups")) {
                        result.addProperty("deeplink", settings.deferredLink == null ? "" : settings.deferredLink);
                    }
                    reply(ex, 200, "ok", result);
                }
            }
        }
    }

    private boolean tokenValid(String header) {
        if (header == null || !header.startsWith("Bearer ")) return false;
        String token = header.substring("Bearer ".length()).trim();
        AtomicInteger uses = tokens.get(token);
        if (uses == null) return false;
        if (settings.tokenExpiry > 0 && uses.incrementAndGet() > settings.tokenExpiry) {
            tokens.remove(token);
            return false;
        }
        return true;
    }

    private JsonObject config() {
        JsonObject endpoints = new JsonObject();
        for (String key : ENDPOINTS) endpoints.addProperty(key, "/" + key);
        JsonObject c = new JsonObject();
        c.add("endpoints", endpoints);
        c.addProperty("sdk_enabled", settings.sdkEnabled);
        c.addProperty("sdk_update", settings.sdkUpdate);
        c.addProperty("session_interval", String.valueOf(settings.sessionInterval));
        c.addProperty("subsession_interval", String.valueOf(settings.subsessionInterval));
        c.addProperty("heartbeat_interval", String.valueOf(settings.heartbeatInterval));
        return c;
    }

    private synchronized void record(String endpoint, String path, JsonObject body) throws IOException {
        JsonObject line = new JsonObject();
        line.addProperty("endpoint", endpoint);
        line.addProperty("path", path);
        line.add("body", body);
        String text = GSON.toJson(line);
        records.add(GSON.fromJson(text, new TypeToken<Map<String, Object>>() { }.getType()));
        System.out.println(text);
        if (settings.recordFile != null) {
            Path file = Path.of(settings.recordFile).toAbsolutePath();
            Files.createDirectories(file.getParent());
            Files.writeString(file, text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static void reply(HttpExchange ex, int status, String message, JsonElement result) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("message", message);
        r.add("result", result);
        byte[] bytes = GSON.toJson(r).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        Settings s = new Settings();
        int port = 8080;
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + args[i]);
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--app-token" -> s.appToken(v);
                case "--client-secret" -> s.clientSecret(v);
                case "--sdk-enabled" -> s.sdkEnabled(Boolean.parseBoolean(v));
                case "--sdk-update" -> s.sdkUpdate(Boolean.parseBoolean(v));
                case "--session-interval" -> s.sessionInterval(Long.parseLong(v));
                case "--subsession-interval" -> s.subsessionInterval(Long.parseLong(v));
                case "--heartbeat-interval" -> s.heartbeatInterval(Long.parseLong(v));
                case "--token-expiry" -> s.tokenExpiry(Integer.parseInt(v));
                case "--deferred-link" -> s.deferredLink(v);
                case "--record" -> s.recordFile(v);
                default -> throw new IllegalArgumentException("unknown flag " + args[i]);
            }
        }
        StandInServer server = new StandInServer(s).start(port);
        System.out.println("Stand-in server listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
