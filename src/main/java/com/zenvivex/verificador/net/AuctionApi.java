/*
 * Wraps the auction panel's HTTP API with one shared Java HttpClient and one Gson instance. The
 * two read calls go through get, which joins the trimmed base URL with a path and throws on any
 * status outside 200–299, so a snapshot or balance is only parsed from a 2xx body. submitBid posts
 * JSON and reads the answer whatever its status: a JSON object maps onto BidResult, and anything
 * else becomes an error naming the status. Every call blocks until the response arrives or its 10
 * s request timeout ends.
 */
package com.zenvivex.verificador.net;

import com.zenvivex.verificador.config.VerificadorConfig;
import com.zenvivex.verificador.net.dto.AuctionSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Blocking calls to the auction panel API under cfg.apiBaseUrl. Callers run them off the client
 * thread.
 */
public final class AuctionApi {
    private static final Gson GSON = new Gson();

    /**
     * Shared by every call; the 8 s connect timeout bounds connection setup, and each request also
     * sets its own 10 s timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    private AuctionApi() {}

    /**
     * Gson fills balance from the JSON key of the same name; a body without that key leaves 0.0.
     */
    public static class BalanceInfo {
        public double balance;
    }

    /**
     * ok, or the minimum the server asks for, or its error text.
     */
    public static class BidResult {
        /**
         * Field names are the JSON keys; an absent ok reads as false and an absent requiredMin or
         * error stays null.
         */
        public boolean ok;
        public Double requiredMin;
        public String error;
    }

    /**
     * A non-2xx answer throws, so the panel reports it.
     */
    public static AuctionSnapshot fetchSnapshot(VerificadorConfig cfg) throws Exception {
        return GSON.fromJson(get(cfg, "/api/mod/auction"), AuctionSnapshot.class);
    }

    public static BalanceInfo fetchBalance(VerificadorConfig cfg, String name) throws Exception {
        // The name is URL-encoded in UTF-8, so a space goes out as "+" and cannot break the query
        // string.
        return GSON.fromJson(get(cfg, "/api/mod/balance?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)), BalanceInfo.class);
    }

    /**
     * A refused bid may come with any status; its JSON body says why. A body that is not a JSON
     * object becomes an error with the HTTP status.
     */
    public static BidResult submitBid(VerificadorConfig cfg, String name, double amount, String paddleText) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("name", name);
        payload.addProperty("amount", amount);
        // Sent as a string, so a paddle number such as "002" keeps its leading zeros.
        payload.addProperty("paddleNumber", paddleText);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(trimBase(cfg.apiBaseUrl) + "/api/mod/bid"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());

        JsonElement root;
        try {
            // Malformed text throws and is caught here; an empty body parses to JSON null; both
            // reach the error branch below.
            root = JsonParser.parseString(response.body());
        } catch (RuntimeException e) {
            root = null;
        }
        if (root == null || !root.isJsonObject()) {
            BidResult failed = new BidResult();
            failed.error = "HTTP " + response.statusCode();
            return failed;
        }
        // For example {"ok":false,"requiredMin":2250} gives ok false and requiredMin 2250.0.
        return GSON.fromJson(root, BidResult.class);
    }

    private static String get(VerificadorConfig cfg, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(trimBase(cfg.apiBaseUrl) + path))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // For example a 404 on the snapshot throws "HTTP 404 en /api/mod/auction".
            throw new IllegalStateException("HTTP " + response.statusCode() + " en " + path);
        }
        return response.body();
    }

    private static String trimBase(String base) {
        String s = (base == null ? "" : base).trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
