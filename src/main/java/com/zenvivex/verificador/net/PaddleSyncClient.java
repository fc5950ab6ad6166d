/*
 * Keeps the local player's auction paddle in sync with a relay service and holds other players'
 * paddle states for rendering. tick tracks the connected server host, starts or replaces a daemon
 * thread that reads a server-sent-event stream for that host, and posts a signed presence (show or
 * hide, plus any running bid raise) when the paddle is first held, every 2 seconds while held, and
 * once when it is put away. Stream events fill REMOTE, which the render code reads through
 * getStateForUuid and getRemoteStates. Each presence post first fetches a nonce, then sends an
 * HMAC-SHA256 signature over the pipe-joined fields. The game thread, the stream thread and async
 * posting tasks share the volatile fields and concurrent maps below.
 */
package com.zenvivex.verificador.net;

import com.zenvivex.verificador.VerificadorClient;
import com.zenvivex.verificador.anim.BidRaiseAnimation;
import com.zenvivex.verificador.config.VerificadorConfig;
import com.zenvivex.verificador.config.VerificadorConfigManager;
import com.zenvivex.verificador.net.dto.RemotePaddleState;
import com.zenvivex.verificador.render.RemotePaddleRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvaro.balanceuploader.BalanceUploaderClient;
import com.jalvaro.balanceuploader.security.InstallationIdentityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_9334;

public final class PaddleSyncClient {
    private static final Gson GSON = new Gson();

    /**
     * Shared by the challenge and presence posts; the event stream opens its own HttpURLConnection
     * instead.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * Written by the stream thread and pruned by tick and the getters on other threads, hence the
     * concurrent map; keys always go through normalizeUuid.
     */
    private static final Map<String, RemotePaddleState> REMOTE = new ConcurrentHashMap<>();

    /**
     * Blank means no server: tick then skips all networking, and the stream loop exits at its next
     * check.
     */
    private static volatile String currentServerHost = "";
    /**
     * streamRunning is true while a loop thread is live; requestStreamRestart makes the next
     * ensureStream replace that thread anyway.
     */
    private static volatile boolean streamRunning = false;
    private static volatile boolean requestStreamRestart = false;

    /**
     * Earliest time for the next heartbeat post; zero makes the next tick that finds the paddle
     * held post at once.
     */
    private static volatile long nextPresencePingAt = 0L;
    /**
     * Whether the last decision was show, so a single hide is sent when the paddle is put away or
     * the host changes.
     */
    private static volatile boolean lastPresenceShown = false;
    /**
     * Allows one presence post at a time; a call made while one is running is dropped, not queued.
     */
    private static final AtomicBoolean presencePublishInFlight = new AtomicBoolean(false);
    /**
     * Latest raiseUntil already animated for each remote UUID, so the same raise repeated in later
     * snapshots is not replayed.
     */
    private static final Map<String, Long> LAST_REMOTE_RAISE_UNTIL = new ConcurrentHashMap<>();

    private static volatile long localRaiseUntil = 0L;
    /**
     * True while a local raise still has to reach the relay; cleared by a successful post carrying
     * the raise, by the raise ending, or by a host change.
     */
    private static volatile boolean pendingBidBroadcast = false;

    /**
     * Volatile because the game thread replaces it while the loop thread reads it to decide
     * whether it is still the current loop.
     */
    private static volatile Thread streamThread;

    private PaddleSyncClient() {}

    public static void init() {
        // Remote paddles drawn from the synced states
        RemotePaddleRenderer.init();
    }

    /**
     * Repeats tick's host-change reset and also clears the heartbeat schedule and the raise
     * history. The hide post captures currentServerHost synchronously before its async work, so it
     * must run before the host is blanked; the next tick then sees a new host and restarts the
     * stream.
     */
    public static void restartForProfileChange(class_310 client) {
        try {
            if (client != null && !currentServerHost.isBlank() && lastPresenceShown) {
                postPresence(client, false);
            }
        } catch (Throwable ignored) {
            // Best-effort cleanup before switch.
        }

        currentServerHost = "";
        requestStreamRestart = true;
        lastPresenceShown = false;
        pendingBidBroadcast = false;
        localRaiseUntil = 0L;
        nextPresencePingAt = 0L;
        REMOTE.clear();
        LAST_REMOTE_RAISE_UNTIL.clear();
        // The interrupt takes effect only at the loop's next isInterrupted check, line read or
        // sleep.
        if (streamThread != null && streamThread.isAlive()) {
            streamThread.interrupt();
        }
    }

    public static void tick(class_310 client) {
        if (client == null) return;

        // On a change, the hide goes to the old host first because postPresence captures
        // currentServerHost when called; ensureStream then replaces the stream thread on this same
        // tick.
        String serverHost = getCurrentServerHost(client);
        if (!serverHost.equals(currentServerHost)) {
            if (!currentServerHost.isBlank() && lastPresenceShown) {
                postPresence(client, false);
            }
            currentServerHost = serverHost;
            requestStreamRestart = true;
            lastPresenceShown = false;
            pendingBidBroadcast = false;
            localRaiseUntil = 0L;
            REMOTE.clear();
        }

        if (serverHost.isBlank()) {
            return;
        }

        ensureStream();

        boolean holding = isAuctionPaddle(client);
        long now = System.currentTimeMillis();

        // Heartbeat keeps the presence alive while the paddle is held.
        if (holding) {
            // Posts when the paddle is newly held, when the 2000 ms heartbeat is due, or while a
            // raise awaits broadcast; a post at 10000 schedules the next for 12000. The flags
            // update even if postPresence dropped the call for being in flight, so only
            // pendingBidBroadcast forces a retry.
            if (!lastPresenceShown || now >= nextPresencePingAt || pendingBidBroadcast) {
                postPresence(client, true);
                lastPresenceShown = true;
                nextPresencePingAt = now + 2000L;
            }
        } else if (lastPresenceShown) {
            postPresence(client, false);
            lastPresenceShown = false;
        }

        if (localRaiseUntil > 0L && now >= localRaiseUntil) {
            localRaiseUntil = 0L;
            // An ended raise can no longer be broadcast.
            pendingBidBroadcast = false;
        }

        // Expired states are pruned every tick even when nothing is drawing them.
        REMOTE.values().removeIf(state -> state == null || !state.isActive(now));
    }

    /**
     * Looks up by normalized UUID and deletes an entry found expired, so callers get either an
     * active state or null.
     */
    public static RemotePaddleState getStateForUuid(String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return null;
        }
        RemotePaddleState st = REMOTE.get(normalizeUuid(uuid));
        if (st == null) {
            return null;
        }
        if (!st.isActive(System.currentTimeMillis())) {
            REMOTE.remove(normalizeUuid(uuid));
            return null;
        }
        return st;
    }

    /**
     * Starts the local animation at once, then schedules a broadcast; with no server host the
     * raise stays local and only the timers are set.
     */
    public static void triggerLocalBidRaise(class_310 client) {
        if (client == null) return;
        if (client.field_1724 != null) {
            BidRaiseAnimation.trigger(client.field_1724.method_5628());
        }

        long now = System.currentTimeMillis();
        // A local raise lasts 1500 ms. Setting pendingBidBroadcast makes tick keep reposting until
        // a post that carries raiseUntil succeeds or the raise ends.
        localRaiseUntil = now + BidRaiseAnimation.DEFAULT_DURATION_MS;
        pendingBidBroadcast = true;
        nextPresencePingAt = 0L;
        if (!currentServerHost.isBlank()) {
            postPresence(client, true);
        }
    }

    /**
     * Returns the map's live values view after pruning, not a copy, so iteration can see
     * concurrent stream updates.
     */
    public static Collection<RemotePaddleState> getRemoteStates() {
        long now = System.currentTimeMillis();
        REMOTE.values().removeIf(state -> state == null || !state.isActive(now));
        return REMOTE.values();
    }

    /**
     * Does nothing while a loop runs and no restart is requested; otherwise interrupts any old
     * thread and starts a daemon one, which does not keep the process alive on exit.
     */
    private static void ensureStream() {
        if (streamRunning && !requestStreamRestart) {
            return;
        }

        requestStreamRestart = false;
        if (streamThread != null && streamThread.isAlive()) {
            streamThread.interrupt();
        }

        streamThread = new Thread(PaddleSyncClient::runStreamLoop, "subastas-paddle-stream");
        streamThread.setDaemon(true);
        streamThread.start();
    }

    /**
     * Reopens the stream for as long as currentServerHost still equals the host this pass used. A
     * failure waits 2500 ms first, while a stream the server closes normally is reopened at once.
     * The loop stops when interrupted, when the host is blank or when the host changes, leaving
     * the new host to the thread ensureStream starts.
     */
    private static void runStreamLoop() {
        streamRunning = true;
        try {
            String host;
            do {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                host = currentServerHost;
                if (host == null || host.isBlank()) {
                    return;
                }

                try {
                    openSseStream(host);
                } catch (Throwable t) {
                    VerificadorClient.LOGGER.warn("[Subastas] Paddle SSE desconectado: {}", t.getMessage());
                    try {
                        Thread.sleep(2500L);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            } while (host.equals(currentServerHost));
        } finally {
            // Cleared here so that the next ensureStream starts a new thread; an old thread that
            // ends after a restart leaves the flag to the one that replaced it.
            if (streamThread == Thread.currentThread()) {
                streamRunning = false;
            }
        }
    }

    /**
     * Blocks reading events until the stream ends or the thread is found interrupted between
     * lines; a read timeout of 0 waits indefinitely for the next event. A non-2xx reply, a read
     * error or a payload that fails to parse all throw to runStreamLoop, which logs and retries.
     */
    private static void openSseStream(String serverHost) throws Exception {
        VerificadorConfig cfg = VerificadorConfigManager.get();
        String base = trimBase(cfg.apiBaseUrl);
        // The host is URL-encoded as a query value so characters in it cannot break the query
        // string.
        String url = base + "/api/mod/paddle/stream?serverHost=" + URLEncoder.encode(serverHost, StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(0);
        conn.setRequestProperty("Accept", "text/event-stream");
        conn.setRequestProperty("User-Agent", "SubastasMod/0.3.2");
        // The key header is sent only when one is configured, matching the challenge and presence
        // requests.
        if (cfg.paddleRelayModKey != null && !cfg.paddleRelayModKey.isBlank()) {
            conn.setRequestProperty("X-Mod-Key", cfg.paddleRelayModKey.trim());
        }
        conn.connect();

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IllegalStateException("HTTP " + code + " al abrir /api/mod/paddle/stream");
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder data = new StringBuilder();
            // Minimal event parsing: the text after each data: prefix is trimmed and appended
            // without a separator, and a blank line dispatches what was gathered; event:, id: and
            // comment lines are ignored. For example data: {"a": then data: 1} then an empty line
            // yields {"a":1}.
            while (!Thread.currentThread().isInterrupted() && (line = br.readLine()) != null) {
                if (line.startsWith("data:")) {
                    data.append(line.substring(5).trim());
                }

                if (line.isEmpty() && data.length() > 0) {
                    handleSsePayload(data.toString());
                    data.setLength(0);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Handles three event types; any other type, or a JSON value that is not an object, is
     * ignored.
     */
    private static void handleSsePayload(String json) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            return;
        }

        JsonObject obj = root.getAsJsonObject();
        String type = obj.has("type") && !obj.get("type").isJsonNull() ? obj.get("type").getAsString() : "";
        long now = System.currentTimeMillis();

        // A paddle_state or paddle_presence_state snapshot replaces REMOTE wholesale: the map is
        // cleared and refilled with only the active entries, so players absent from it disappear.
        // The entries array is read when that key exists, presences otherwise.
        if ("paddle_state".equals(type) && obj.has("entries") && obj.get("entries").isJsonArray()
            || "paddle_presence_state".equals(type) && obj.has("presences") && obj.get("presences").isJsonArray()) {
            JsonArray arr = obj.has("entries") ? obj.getAsJsonArray("entries") : obj.getAsJsonArray("presences");
            REMOTE.clear();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                RemotePaddleState st = GSON.fromJson(el, RemotePaddleState.class);
                if (st == null) continue;
                if (st.isActive(now)) {
                    REMOTE.put(normalizeUuid(st.uuid), st);
                    maybeTriggerRemoteRaise(st);
                }
            }
            return;
        }

        // A single paddle_presence updates one player: an inactive state removes the entry, while
        // an active one stores it and may start a raise.
        if ("paddle_presence".equals(type)) {
            RemotePaddleState st = GSON.fromJson(obj, RemotePaddleState.class);
            if (st == null) return;
            String key = normalizeUuid(st.uuid);
            if (!st.isActive(now)) {
                REMOTE.remove(key);
            } else {
                REMOTE.put(key, st);
                maybeTriggerRemoteRaise(st);
            }
        }
    }

    /**
     * Starts a remote raise animation once per distinct raiseUntil. After 5000 is recorded for a
     * UUID, later events repeating 5000 are skipped and one carrying 6500 triggers again; a
     * raiseUntil already in the past does nothing.
     */
    private static void maybeTriggerRemoteRaise(RemotePaddleState state) {
        if (state == null || state.uuid == null || state.uuid.isBlank()) {
            return;
        }

        long raiseUntil = Math.max(0L, state.raiseUntil);
        long now = System.currentTimeMillis();
        if (raiseUntil <= now) {
            return;
        }

        String uuidKey = normalizeUuid(state.uuid);
        Long lastSeen = LAST_REMOTE_RAISE_UNTIL.get(uuidKey);
        if (lastSeen != null && lastSeen >= raiseUntil) {
            return;
        }

        // Recorded before the player is looked up, so if that player is not in the world right now
        // this raise is not retried.
        LAST_REMOTE_RAISE_UNTIL.put(uuidKey, raiseUntil);

        class_310 client = class_310.method_1551();
        if (client == null) return;
        // This runs on the stream thread, so the world scan and animation go to the client thread
        // via execute. The remaining time is recomputed there and floored at 150 ms, so 80 ms left
        // still plays for 150.
        client.execute(() -> {
            if (client.field_1687 == null) return;
            for (class_742 player : client.field_1687.method_18456()) {
                if (player == null) continue;
                if (uuidKey.equals(normalizeUuid(player.method_5845()))) {
                    long remaining = Math.max(150L, raiseUntil - System.currentTimeMillis());
                    BidRaiseAnimation.triggerForDuration(player.method_5628(), remaining);
                    break;
                }
            }
        });
    }

    /**
     * Captures the UUID, name, host and paddle number on the calling thread, then in an async task
     * fetches a nonce, signs and POSTs. Failures are only logged, and the in-flight flag is
     * released in finally whatever happens.
     */
    private static void postPresence(class_310 client, boolean show) {
        if (client == null || client.field_1724 == null || currentServerHost.isBlank()) return;
        if (!presencePublishInFlight.compareAndSet(false, true)) {
            return;
        }

        final String uuid = client.field_1724.method_5845();
        final String name = client.field_1724.method_5477().getString();
        final String serverHost = currentServerHost;
        // The active number is formatted with %03d, so 7 becomes 007, and it is normalized again
        // wherever it is sent or signed.
        final String paddleNumber = String.format("%03d", BalanceUploaderClient.getActivePaddleNumber());

        CompletableFuture.runAsync(() -> {
            try {
                VerificadorConfig cfg = VerificadorConfigManager.get();
                InstallationIdentityStore.Identity identity = InstallationIdentityStore.loadOrCreate();
                String base = trimBase(cfg.apiBaseUrl);
                long ts = System.currentTimeMillis();
                long ttlMs = 5000L;
                // Read once so the signature, the JSON and the success check all use the same
                // value; zero when no raise is running at send time.
                long raiseUntil = localRaiseUntil > ts ? localRaiseUntil : 0L;

                String nonce = requestChallenge(base, identity.installationId(), cfg);
                if (nonce == null || nonce.isBlank()) {
                    if (cfg != null && cfg.debug) {
                        VerificadorClient.LOGGER.warn("[Subastas] No se pudo obtener challenge para paddle presence");
                    }
                    return;
                }

                // Joins ten fields with |, lower-casing the name and normalizing paddle number and
                // host, while the JSON carries the name as given; changing any field, its order or
                // its normalization changes the signature.
                String payloadToSign = String.join("|",
                    identity.installationId().trim(),
                    uuid.trim(),
                    name.trim().toLowerCase(Locale.ROOT),
                    normalizePaddleNumber(paddleNumber),
                    normalizeHost(serverHost),
                    String.valueOf(show),
                    String.valueOf(ttlMs),
                    String.valueOf(raiseUntil),
                    String.valueOf(ts),
                    nonce.trim()
                );

                String signature = hmacSha256(identity.installationSecret(), payloadToSign);

                JsonObject payload = new JsonObject();
                payload.addProperty("installationId", identity.installationId());
                payload.addProperty("uuid", uuid);
                payload.addProperty("name", name);
                payload.addProperty("serverHost", serverHost);
                payload.addProperty("paddleNumber", normalizePaddleNumber(paddleNumber));
                payload.addProperty("show", show);
                payload.addProperty("ttlMs", ttlMs);
                // raiseUntil appears in the JSON only when active, but the signature always covers
                // it, as 0 when absent.
                if (raiseUntil > ts) {
                    payload.addProperty("raiseUntil", raiseUntil);
                }
                payload.addProperty("timestamp", ts);
                payload.addProperty("nonce", nonce);
                payload.addProperty("signature", signature);

                HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(base + "/api/mod/paddle/presence"))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(6))
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString()));
                if (cfg.paddleRelayModKey != null && !cfg.paddleRelayModKey.isBlank()) {
                    builder.header("X-Mod-Key", cfg.paddleRelayModKey.trim());
                }
                HttpResponse<String> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());

                // Only a successful post that carried a raise clears pendingBidBroadcast. A failed
                // one leaves tick reposting until the raise ends.
                if (response.statusCode() >= 200 && response.statusCode() < 300 && raiseUntil > ts) {
                    pendingBidBroadcast = false;
                }

                if (cfg != null && cfg.debug && (response.statusCode() < 200 || response.statusCode() >= 300)) {
                    VerificadorClient.LOGGER.warn("[Subastas] Paddle presence HTTP {}: {}", response.statusCode(), response.body());
                }
            } catch (Throwable t) {
                VerificadorClient.LOGGER.warn("[Subastas] No se pudo publicar presencia de paleta: {}", t.getMessage());
            } finally {
                presencePublishInFlight.set(false);
            }
        });
    }

    /**
     * Returns blank when method_1562 or method_1558 is null. Otherwise the address is cut at its
     * first colon, lower-cased and stripped of trailing dots, so " Mc.Host.:25565" gives
     * "mc.host".
     */
    private static String getCurrentServerHost(class_310 client) {
        if (client == null || client.method_1562() == null || client.method_1558() == null) {
            return "";
        }
        String address = (client.method_1558().field_3761 == null ? "" : client.method_1558().field_3761).trim();
        int idx = address.indexOf(':');
        String host = idx >= 0 ? address.substring(0, idx) : address;
        host = host.trim().toLowerCase();
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * True only when the method_6047 stack is field_8407 and its method_7964 name is paleta,
     * ignoring case and surrounding spaces.
     */
    private static boolean isAuctionPaddle(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        class_1799 stack = client.field_1724.method_6047();
        if (stack == null || !stack.method_31574(class_1802.field_8407)) {
            return false;
        }

        String name = stack.method_7964().getString();
        return name != null && name.trim().equalsIgnoreCase("paleta");
    }

    /**
     * Names the stack paleta, which isAuctionPaddle accepts, and sets field_54199 to
     * balanceuploader:subasta_ plus the normalized number, so "7" gives subasta_007.
     */
    public static class_1799 buildRemotePaddleStack(String paddleNumber) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470("paleta"));
        stack.method_57379(class_9334.field_54199, class_2960.method_60655("balanceuploader", "subasta_" + normalizePaddleNumber(paddleNumber)));
        return stack;
    }

    /**
     * A non-2xx reply throws, and postPresence logs it; a body that is not an object or lacks a
     * non-null nonce yields null, which postPresence treats as no nonce.
     */
    private static String requestChallenge(String base, String installationId, VerificadorConfig cfg) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", installationId);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
            .uri(URI.create(base + "/api/mod/challenge"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(6))
            .POST(HttpRequest.BodyPublishers.ofString(payload.toString()));

        if (cfg != null && cfg.paddleRelayModKey != null && !cfg.paddleRelayModKey.isBlank()) {
            builder.header("X-Mod-Key", cfg.paddleRelayModKey.trim());
        }

        HttpResponse<String> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("challenge HTTP " + response.statusCode() + " -> " + response.body());
        }

        JsonElement root = JsonParser.parseString(response.body());
        if (!root.isJsonObject()) {
            return null;
        }

        JsonObject obj = root.getAsJsonObject();
        return obj.has("nonce") && !obj.get("nonce").isJsonNull() ? obj.get("nonce").getAsString() : null;
    }

    /**
     * Returns the MAC as lowercase hex, two digits per byte, 64 characters for SHA-256; the & 0xF
     * masks undo sign extension, so byte -1 becomes ff.
     */
    private static String hmacSha256(String secret, String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));

        byte[] out = mac.doFinal(String.valueOf(payload).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit((b & 0xF), 16));
        }
        return sb.toString();
    }

    /**
     * Trims, lower-cases with the root locale and strips trailing dots; null becomes empty.
     */
    private static String normalizeHost(String host) {
        String normalized = (host == null ? "" : host)
                .trim()
                .toLowerCase(Locale.ROOT);
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Keeps only digits and clamps to 1..999 as three digits: "A12" gives 012, "0" gives 001,
     * "1234" gives 999. Digit strings too long for an int fail to parse and give 001, not 999.
     */
    private static String normalizePaddleNumber(String value) {
        String digits = (value == null ? "" : value).replaceAll("\\D+", "");
        if (digits.isEmpty()) {
            return "001";
        }
        int n;
        try {
            n = Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            n = 1;
        }
        if (n < 1) n = 1;
        if (n > 999) n = 999;
        return String.format("%03d", n);
    }

    /**
     * Null becomes empty, so keys built from stream entries and from world players compare the
     * same way.
     */
    private static String normalizeUuid(String uuid) {
        return (uuid == null ? "" : uuid).trim().toLowerCase();
    }

    /**
     * Strips trailing slashes so the /api/... paths appended by callers do not get a double slash.
     */
    private static String trimBase(String base) {
        String s = (base == null ? "" : base).trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
