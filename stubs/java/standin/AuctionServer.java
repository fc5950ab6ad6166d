/*
 * Serves a local JSON API from one path-routed handler. An installation registers a secret,
 * fetches a single-use nonce, then signs balance and paddle-presence requests with HMAC-SHA256
 * over pipe-joined fields, and each check removes the nonce. A verified balance is stored under
 * the lower-cased name and gives the UUID the next paddle number. Presences are kept per
 * normalized host and pushed as server-sent events to that host's open streams, which first
 * receive its shown, unexpired entries. Bids and snapshots share one lock, the end time is fixed
 * from auction.json at start, and images are served from uploads/.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the auction web server behind /api/mod/... (it can't be had): installations,
 * single-use challenges, HMAC-checked balance verification and paddle presence, the paddle event
 * stream per game server host, one auction read from auction.json, and item images from uploads/.
 */
public final class AuctionServer {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Path dir;
    private final JsonObject item;
    private final double minBalance;
    private final long endAt;
    private final int countdownSec;

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final Map<String, Integer> paddles = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> presences = new ConcurrentHashMap<>();
    private final Map<String, List<OutputStream>> streams = new ConcurrentHashMap<>();
    private final AtomicInteger challengeRequests = new AtomicInteger();
    private JsonObject highestBid;

    private AuctionServer(int port, Path dir) throws IOException {
        this.dir = dir;
        JsonObject auction = JsonParser.parseString(Files.readString(dir.resolve("auction.json"))).getAsJsonObject();
        item = auction.getAsJsonObject("item");
        minBalance = auction.get("minBalance").getAsDouble();
        countdownSec = auction.get("countdownSec").getAsInt();
        endAt = System.currentTimeMillis() / 1000L + item.get("durationSec").getAsInt();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "auction-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free one), with auction.json and uploads/ in dir. */
    public static AuctionServer start(int port, Path dir) throws IOException {
        return new AuctionServer(port, dir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Challenge requests received so far, answered or refused. */
    public int challengeRequests() {
        return challengeRequests.get();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/uploads/")) {
                upload(ex, path.substring("/uploads/".length()));
                return;
            }
            JsonObject in = "POST".equals(ex.getRequestMethod())
                    ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            switch (path) {
                case "/api/mod/install/register" -> {
                    // An id keeps the secret it was first registered with.
                    secrets.putIfAbsent(in.get("installationId").getAsString(), in.get("installationSecret").getAsString());
                    send(ex, 200, ok(true));
                }
                case "/api/mod/challenge" -> {
                    challengeRequests.incrementAndGet();
                    String id = in.get("installationId").getAsString();
                    if (!secrets.containsKey(id)) {
                        send(ex, 401, error("Instalación no registrada"));
                        return;
                    }
                    String nonce = hex(16);
                    nonces.put(nonce, id);
                    JsonObject out = new JsonObject();
                    out.addProperty("nonce", nonce);
                    send(ex, 200, out);
                }
                case "/api/mod/verify-balance" -> verifyBalance(ex, in);
                case "/api/mod/paddle/presence" -> presence(ex, in);
                case "/api/mod/paddle/stream" -> stream(ex, normalizeHost(query(ex, "serverHost")));
                case "/api/mod/auction" -> send(ex, 200, snapshot());
                case "/api/mod/balance" -> {
                    JsonObject out = new JsonObject();
                    out.addProperty("balance", balances.getOrDefault(query(ex, "name").trim().toLowerCase(Locale.ROOT), 0.0));
                    send(ex, 200, out);
                }
                case "/api/mod/bid" -> bid(ex, in);
                default -> send(ex, 404, error("No encontrado"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error("Petición inválida: " + e.getMessage()));
        }
    }

    private void verifyBalance(HttpExchange ex, JsonObject in) throws IOException {
        String id = in.get("installationId").getAsString();
        double balance = in.get("balance").getAsDouble();
        String name = in.get("name").getAsString();
        String signed = String.join("|", id.trim(), in.get("uuid").getAsString().trim(), name.trim().toLowerCase(Locale.ROOT),
                BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString(), normalizeHost(in.get("serverHost").getAsString()),
                in.get("sessionId").getAsString(), in.get("timestamp").getAsString(), in.get("nonce").getAsString().trim());
        if (!signedByInstallation(in, signed)) {
            send(ex, 401, error("Firma o challenge inválidos"));
            return;
        }
        balances.put(name.trim().toLowerCase(Locale.ROOT), balance);
        int paddle = paddles.computeIfAbsent(in.get("uuid").getAsString(), u -> paddles.size() + 1);
        JsonObject out = new JsonObject();
        out.addProperty("eligible", balance >= minBalance);
        out.addProperty("minBalance", (long) minBalance);
        out.addProperty("paddleNumber", String.format("%03d", paddle));
        if (balance >= minBalance) {
            out.addProperty("launchUrl", "http://127.0.0.1:" + port() + "/subasta?acceso=" + hex(12));
        }
        send(ex, 200, out);
    }

    private void presence(HttpExchange ex, JsonObject in) throws IOException {
        long raiseUntil = in.has("raiseUntil") ? in.get("raiseUntil").getAsLong() : 0L;
        String host = normalizeHost(in.get("serverHost").getAsString());
        String signed = String.join("|", in.get("installationId").getAsString().trim(), in.get("uuid").getAsString().trim(),
                in.get("name").getAsString().trim().toLowerCase(Locale.ROOT), in.get("paddleNumber").getAsString(), host,
                in.get("show").getAsString(), in.get("ttlMs").getAsString(), String.valueOf(raiseUntil),
                in.get("timestamp").getAsString(), in.get("nonce").getAsString().trim());
        if (!signedByInstallation(in, signed)) {
            send(ex, 401, error("Firma o challenge inválidos"));
            return;
        }
        long now = System.currentTimeMillis();
        JsonObject state = new JsonObject();
        for (String key : new String[] {"uuid", "name", "paddleNumber", "show"}) state.add(key, in.get(key));
        state.addProperty("serverHost", host);
        state.addProperty("expiresAt", now + in.get("ttlMs").getAsLong());
        state.addProperty("updatedAt", now);
        state.addProperty("raiseUntil", raiseUntil);
        presences.put(host + "|" + state.get("uuid").getAsString().toLowerCase(Locale.ROOT), state);
        JsonObject event = state.deepCopy();
        event.addProperty("type", "paddle_presence");
        for (OutputStream out : streams.getOrDefault(host, List.of())) push(host, out, event);
        send(ex, 200, ok(true));
    }

    /** Server-sent events: the host's active states first, then each presence as it comes. */
    private void stream(HttpExchange ex, String host) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        JsonArray entries = new JsonArray();
        long now = System.currentTimeMillis();
        presences.values().stream()
                .filter(s -> s.get("serverHost").getAsString().equals(host) && s.get("show").getAsBoolean() && s.get("expiresAt").getAsLong() > now)
                .forEach(entries::add);
        JsonObject first = new JsonObject();
        first.addProperty("type", "paddle_state");
        first.add("entries", entries);
        streams.computeIfAbsent(host, h -> new CopyOnWriteArrayList<>()).add(out);
        push(host, out, first);
    }

    private void push(String host, OutputStream out, JsonObject event) {
        synchronized (out) {
            try {
                out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException gone) {
                streams.get(host).remove(out);
            }
        }
    }

    private synchronized JsonObject snapshot() {
        long nowSec = System.currentTimeMillis() / 1000L;
        boolean active = nowSec < endAt;
        JsonObject auction = new JsonObject();
        auction.addProperty("active", active);
        auction.addProperty("paused", false);
        auction.addProperty("inCountdown", active && endAt - nowSec <= countdownSec);
        auction.addProperty("endAt", endAt);
        auction.add("item", item);
        auction.add("highestBid", highestBid);
        JsonObject out = new JsonObject();
        out.addProperty("type", "auction");
        out.add("auction", auction);
        if (!active && highestBid != null) {
            JsonObject order = new JsonObject();
            order.addProperty("id", item.get("id").getAsString());
            order.add("item", item);
            order.add("winnerName", highestBid.get("name"));
            order.add("winnerAmount", highestBid.get("amount"));
            order.addProperty("paid", false);
            order.addProperty("archived", false);
            out.add("latestOrder", order);
        }
        return out;
    }

    private synchronized void bid(HttpExchange ex, JsonObject in) throws IOException {
        if (System.currentTimeMillis() / 1000L >= endAt) {
            send(ex, 409, error("La subasta ya terminó."));
            return;
        }
        double amount = in.get("amount").getAsDouble();
        double min = highestBid == null ? item.get("startPrice").getAsDouble()
                : highestBid.get("amount").getAsDouble() + item.get("minIncrement").getAsDouble();
        if (amount < min) {
            JsonObject out = ok(false);
            out.addProperty("requiredMin", min);
            send(ex, 409, out);
            return;
        }
        highestBid = new JsonObject();
        highestBid.add("name", in.get("name"));
        highestBid.addProperty("amount", amount);
        send(ex, 200, ok(true));
    }

    private void upload(HttpExchange ex, String name) throws IOException {
        Path file = dir.resolve("uploads").resolve(name).normalize();
        if (!file.startsWith(dir.resolve("uploads")) || !Files.isRegularFile(file)) {
            send(ex, 404, error("No encontrado"));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "png", "gif", "webp" -> "image/" + ext;
            case "jpg", "jpeg" -> "image/jpeg";
            case "txt" -> "text/plain";
            default -> "application/octet-stream";
        };
        byte[] body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The nonce is used up here, whatever the outcome; the signature is HMAC-SHA256 in hex. */
    private boolean signedByInstallation(JsonObject in, String signed) {
        String id = in.get("installationId").getAsString();
        String owner = nonces.remove(in.get("nonce").getAsString().trim());
        String secret = secrets.get(id);
        if (owner == null || !owner.equals(id) || secret == null) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            return expected.equalsIgnoreCase(in.get("signature").getAsString());
        } catch (Exception e) {
            return false;
        }
    }

    private static String normalizeHost(String host) {
        return host.trim().toLowerCase(Locale.ROOT).replaceAll("\\.+$", "");
    }

    private static String query(HttpExchange ex, String key) {
        for (String part : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = part.split("=", 2);
            if (kv[0].equals(key) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static JsonObject ok(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", value);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = ok(false);
        o.addProperty("error", message);
        return o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AuctionServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, Path.of(args.length > 1 ? args[1] : "stubs/auction"));
        System.out.println("[auction] http://127.0.0.1:" + server.port());
    }
}
