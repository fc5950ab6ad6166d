/*
 * Checks that the connected server's host is on an allow-list, then runs a three-step exchange
 * with a configured backend: it registers the installation identity, fetches a one-time nonce, and
 * posts a balance report signed with HMAC-SHA256 over a pipe-joined canonical string. The first
 * two requests block on the shared HttpClient, while the verify request is sent asynchronously.
 * Its response may set a paddle number and post a clickable chat link, or report an error in chat.
 * init must run before upload because HTTP is assigned only there, while IDENTITY is also loaded
 * lazily when missing.
 */
package com.jalvaro.balanceuploader.net;

import com.zenvivex.verificador.config.VerificadorConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvaro.balanceuploader.BalanceUploaderClient;
import com.jalvaro.balanceuploader.config.ModConfig;
import com.jalvaro.balanceuploader.security.InstallationIdentityStore;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public final class BalanceHttpUploader {

    /**
     * Shared by the register, challenge and verify requests; it stays null until init runs.
     */
    private static HttpClient HTTP;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Supplies the installationId and installationSecret used for registration, the challenge
     * request and signing; reloadIdentity or a lazy load in upload replaces it.
     */
    private static InstallationIdentityStore.Identity IDENTITY;

    private BalanceHttpUploader() {}

    public static void init() {
        HTTP = HttpClient.newHttpClient();
        IDENTITY = InstallationIdentityStore.loadOrCreate();
    }

    /**
     * Later uploads register and sign with whatever loadOrCreate returns at this point.
     */
    public static void reloadIdentity() {
        IDENTITY = InstallationIdentityStore.loadOrCreate();
    }

    /**
     * Endpoints are rebuilt from the config on every call, so a changed base URL takes effect on
     * the next request without calling init again.
     */
    private static String authBase() {
        return trimBase(VerificadorConfigManager.getApiBaseUrl());
    }

    private static String installRegisterEndpoint() {
        return authBase() + "/api/mod/install/register";
    }

    private static String challengeEndpoint() {
        return authBase() + "/api/mod/challenge";
    }

    private static String verifyEndpoint() {
        return authBase() + "/api/mod/verify-balance";
    }

    /**
     * Does nothing when the client has no player; otherwise the order register, then challenge,
     * then sign, then send is fixed, because the signature covers the nonce the challenge returns.
     */
    public static void upload(double balance, String rawMessage, ModConfig cfg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        if (IDENTITY == null) {
            IDENTITY = InstallationIdentityStore.loadOrCreate();
        }

        // The "singleplayer" fallback never passes isAllowedMinecraftHost, so no upload happens
        // outside a listed server.
        String serverAddress = mc.method_1558() != null
                ? String.valueOf(mc.method_1558().field_3761)
                : "singleplayer";

        String serverHost = extractHost(serverAddress);

        if (!isAllowedMinecraftHost(serverHost)) {
            if (cfg != null && cfg.debug) {
                System.out.println("[BalanceUploader] Host no permitido para generar código: " + serverAddress);
            }
            return;
        }

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Host validado: " + serverHost);
        }

        try {
            // A non-2xx registration throws, skipping the challenge entirely and landing in the
            // catch below with the generic failure message.
            registerInstallation(cfg);

            String nonce = requestChallenge(cfg);
            // Both a missing nonce field and a non-object challenge body arrive here as null.
            if (nonce == null || nonce.isBlank()) {
                sendGameMessage("No se pudo obtener un challenge del servidor.", class_124.field_1061);
                return;
            }

            // 16 random bytes give a 32-character lowercase hex session id.
            String sessionId = randomHex(16);
            long timestamp = System.currentTimeMillis();

            String canonicalBalance = canonicalizeBalance(balance);
            // Locale.ROOT keeps lowercasing independent of the machine's default locale, so the
            // same name always signs the same way.
            String normalizedName = mc.field_1724.method_5477().getString().trim().toLowerCase(Locale.ROOT);

            // Canonical string signed with the installation secret
            String payloadToSign = String.join("|",
                    IDENTITY.installationId().trim(),
                    mc.field_1724.method_5845().trim(),
                    normalizedName,
                    canonicalBalance,
                    normalizeHost(serverHost),
                    sessionId,
                    String.valueOf(timestamp),
                    nonce.trim()
            );

            // The digest covers exactly these eight values in this order joined by "|", so
            // reordering, renormalizing or adding a field yields a different signature.
            String signature = hmacSha256(IDENTITY.installationSecret(), payloadToSign);

            // The JSON carries the raw values (untrimmed name, numeric balance, unnormalized host)
            // beside the signature, and the name appears under both "name" and "username".
            JsonObject payload = new JsonObject();
            payload.addProperty("installationId", IDENTITY.installationId());
            payload.addProperty("uuid", mc.field_1724.method_5845());
            payload.addProperty("name", mc.field_1724.method_5477().getString());
            payload.addProperty("username", mc.field_1724.method_5477().getString());
            payload.addProperty("balance", balance);
            payload.addProperty("serverHost", serverHost);
            // The lookup runs here before sending, and a failed lookup still adds the field, as an
            // empty string.
            payload.addProperty("serverResolvedIp", resolveIp(serverHost));
            payload.addProperty("sessionId", sessionId);
            payload.addProperty("timestamp", timestamp);
            payload.addProperty("nonce", nonce);
            payload.addProperty("signature", signature);

            // The chat text is attached only when the config opts in and a message was given.
            if (cfg != null && cfg.includeRaw && rawMessage != null) {
                payload.addProperty("raw", rawMessage);
            }

            if (cfg != null && cfg.debug) {
                System.out.println("[BalanceUploader] Enviando verify a: " + verifyEndpoint());
                System.out.println("[BalanceUploader] Datos firmados: " + payload);
            }

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(verifyEndpoint()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                    .build();

            // The response is handled on an HttpClient thread, and connection failures print a
            // stack trace and show a network error instead of the parse path.
            HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(resp -> handleVerifyResponse(resp, cfg))
                    .exceptionally(ex -> {
                        ex.printStackTrace();
                        sendGameMessage("Error de red al verificar el balance.", class_124.field_1061);
                        return null;
                    });

        } catch (Throwable t) {
            // Failures in registration, the challenge, signing or request building all end here.
            if (cfg != null && cfg.debug) {
                t.printStackTrace();
            }
            sendGameMessage("No se pudo generar el acceso a subastas.", class_124.field_1061);
        }
    }

    /**
     * Turns the verify reply into chat output: an error for non-2xx, nothing for an empty or
     * non-object body, a minimum-balance notice when ineligible, or a clickable link.
     */
    private static void handleVerifyResponse(HttpResponse<String> resp, ModConfig cfg) {
        class_310 mc = class_310.method_1551();

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Estado verify: " + resp.statusCode());
            System.out.println("[BalanceUploader] Respuesta verify: " + resp.body());
        }

        try {
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                // 401 and 403 get their own rejection message, and every other non-2xx status gets
                // the generic one.
                if (resp.statusCode() == 401 || resp.statusCode() == 403) {
                    sendGameMessage("El servidor rechazó la verificación del mod.", class_124.field_1061);
                } else {
                    sendGameMessage("No se pudo generar el acceso a subastas.", class_124.field_1061);
                }
                return;
            }

            if (resp.body() == null || resp.body().isBlank()) {
                return;
            }

            var el = JsonParser.parseString(resp.body());
            if (!el.isJsonObject()) {
                return;
            }

            JsonObject obj = el.getAsJsonObject();

            // A missing "eligible" key counts as not eligible.
            boolean eligible = obj.has("eligible") && obj.get("eligible").getAsBoolean();

            // The paddle number is stored before the eligibility check, so an ineligible reply can
            // still set it; a bad value is ignored apart from a debug line.
            if (obj.has("paddleNumber") && !obj.get("paddleNumber").isJsonNull()) {
                try {
                    int paddleNumber = parsePaddleNumber(obj.get("paddleNumber").getAsString());
                    BalanceUploaderClient.setActivePaddleNumber(paddleNumber);
                    if (cfg != null && cfg.debug) {
                        System.out.println("[BalanceUploader] Número de paleta recibido del backend: " + String.format("%03d", paddleNumber));
                    }
                } catch (Throwable ignored) {
                    if (cfg != null && cfg.debug) {
                        System.out.println("[BalanceUploader] No se pudo leer paddleNumber de la respuesta.");
                    }
                }
            }

            if (!eligible) {
                // Without "minBalance", an ineligible reply ends silently.
                if (obj.has("minBalance")) {
                    long min = obj.get("minBalance").getAsLong();
                    sendGameMessage("No elegible. Saldo mínimo: " + min, class_124.field_1061);
                }
                return;
            }

            // "launchUrl" wins when both keys are present, and "url" is read only as a fallback.
            String launchUrl = null;
            if (obj.has("launchUrl")) {
                launchUrl = obj.get("launchUrl").getAsString();
            } else if (obj.has("url")) {
                launchUrl = obj.get("url").getAsString();
            }

            if (launchUrl == null || launchUrl.isBlank()) {
                sendGameMessage("El servidor no devolvió el enlace de subastas.", class_124.field_1061);
                return;
            }

            final String finalLaunchUrl = launchUrl;

            // The chat component is built and posted inside mc.execute, and the player is checked
            // again there because it may be gone by the time the task runs.
            mc.execute(() -> {
                class_5250 clickableMessage = class_2561.method_43470("Presiona aquí para abrir la subasta")
                        .method_10862(class_2583.field_24360
                                .method_10977(class_124.field_1076)
                                .method_10982(true)
                                .method_30938(true)
                                .method_10958(new class_2558.class_10609(
                                        BalanceUploaderClient.buildOpenAuctionCommand(finalLaunchUrl)
                                )));

                class_5250 helperText = class_2561.method_43470(" ")
                        .method_10852(class_2561.method_43470("(el acceso se prepara automáticamente)")
                                .method_10862(class_2583.field_24360.method_10977(class_124.field_1080)));

                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(clickableMessage.method_10852(helperText), false);
                }
            });

        } catch (Throwable t) {
            if (cfg != null && cfg.debug) {
                t.printStackTrace();
            }
            sendGameMessage("No se pudo procesar la respuesta del servidor.", class_124.field_1061);
        }
    }

    /**
     * Blocks until the backend answers, and throws on any non-2xx status so that upload stops
     * before requesting a challenge.
     */
    private static void registerInstallation(ModConfig cfg) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", IDENTITY.installationId());
        payload.addProperty("installationSecret", IDENTITY.installationSecret());

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Registrando instalación en: " + installRegisterEndpoint());
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(installRegisterEndpoint()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("No se pudo registrar la instalación. HTTP " + response.statusCode() + " -> " + response.body());
        }
    }

    /**
     * Blocks like registration and throws on non-2xx, but returns null rather than throwing when
     * the body is not a JSON object or has no "nonce".
     */
    private static String requestChallenge(ModConfig cfg) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", IDENTITY.installationId());

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Solicitando challenge en: " + challengeEndpoint());
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(challengeEndpoint()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("No se pudo obtener challenge. HTTP " + response.statusCode() + " -> " + response.body());
        }

        var el = JsonParser.parseString(response.body());
        if (!el.isJsonObject()) {
            return null;
        }

        JsonObject obj = el.getAsJsonObject();
        return obj.has("nonce") ? obj.get("nonce").getAsString() : null;
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal form, and stripping then printing
     * plain gives, for example, 1500.0 becoming "1500" and 12.50 becoming "12.5".
     */
    private static String canonicalizeBalance(double balance) {
        return BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString();
    }

    /**
     * The key is the secret's UTF-8 bytes, and the 32-byte MAC is returned as 64 lowercase hex
     * characters.
     */
    private static String hmacSha256(String secret, String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String trimBase(String base) {
        String s = (base == null ? "" : base).trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.isBlank() ? "https://portal.example" : s;
    }

    /**
     * The host must equal the allowed name or end with it after a dot, so a name sharing only the
     * trailing letters without a label boundary is rejected.
     */
    private static boolean isAllowedMinecraftHost(String host) {
        String h = normalizeHost(host);
        return "game.example".equals(h) || h.endsWith(".game.example");
    }

    /**
     * The regex drops a single trailing dot, so "A.B.C." becomes "a.b.c", which matches the form
     * used both in the allow-list and in the signed string.
     */
    private static String normalizeHost(String host) {
        return (host == null ? "" : host)
                .trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\.$", "");
    }

    /**
     * "[::1]:25565" gives "::1" and "host:25565" gives "host", while a bare IPv6 address with
     * several colons, or a string starting with a colon, is returned unchanged.
     */
    private static String extractHost(String address) {
        if (address == null) return "";
        String trimmed = address.trim();

        if (trimmed.startsWith("[")) {
            int end = trimmed.indexOf(']');
            if (end > 0) return trimmed.substring(1, end);
        }

        int colon = trimmed.lastIndexOf(':');
        if (colon > 0 && trimmed.indexOf(':') == colon) {
            return trimmed.substring(0, colon);
        }

        return trimmed;
    }

    /**
     * Blocks for DNS on the caller's thread, and any failure, including an empty host, yields ""
     * instead of an exception.
     */
    private static String resolveIp(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Each byte becomes two hex characters, so the string length is twice the byte count.
     */
    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    /**
     * Keeps only the digits, so "#042" gives 42 and "-5" gives 5, then clamps the result to 1..999
     * so "0" gives 1. A digit run too large for an int throws, and that is caught by the caller.
     */
    private static int parsePaddleNumber(String raw) {
        String digits = (raw == null ? "" : raw).replaceAll("\\D+", "");
        if (digits.isEmpty()) {
            throw new IllegalArgumentException("paddleNumber vacío");
        }

        int value = Integer.parseInt(digits);
        if (value < 1) {
            value = 1;
        }
        if (value > 999) {
            value = 999;
        }

        return value;
    }

    /**
     * Silently drops the message when no player exists, and checks again inside the task because
     * the player may leave before it runs.
     */
    private static void sendGameMessage(String message, class_124 color) {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) {
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470(message).method_27692(color), false);
                }
            });
        }
    }
}
