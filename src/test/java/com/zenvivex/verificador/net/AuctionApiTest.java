/*
 * Each test sets the status and body the embedded server will send, then calls AuctionApi with a
 * config aimed at that server. Snapshot and balance fetches are expected to throw
 * IllegalStateException on a non-2xx status, while bid submission returns a BidResult whose ok,
 * requiredMin or error fields carry the answer.
 */
package com.zenvivex.verificador.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.zenvivex.verificador.config.VerificadorConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How AuctionApi reads the server's answers, against a local server answering what it is told. */
class AuctionApiTest {
    HttpServer server;
    VerificadorConfig cfg = new VerificadorConfig();
    /**
     * The handler reads these when a request arrives, so answer must be called before the
     * AuctionApi call it shapes.
     */
    int status;
    String body;
    String lastQuery;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            lastQuery = ex.getRequestURI().getRawQuery();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // The base URL ends in two slashes, so each call also runs against a base URL with extra
        // trailing slashes.
        cfg.apiBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "//";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Test
    void snapshotAndBalanceFailOnNon2xxAndReadTheirJson() throws Exception {
        answer(503, "{}");
        assertTrue(assertThrows(IllegalStateException.class, () -> AuctionApi.fetchSnapshot(cfg)).getMessage().contains("HTTP 503"));
        assertThrows(IllegalStateException.class, () -> AuctionApi.fetchBalance(cfg, "Ana"));
        answer(200, "{\"balance\":12.5}");
        assertEquals(12.5, AuctionApi.fetchBalance(cfg, "Ana María").balance);
        // The name is form-encoded: the space becomes + and í becomes its UTF-8 bytes %C3%AD.
        assertEquals("name=Ana+Mar%C3%ADa", lastQuery);
        answer(200, "{\"auction\":{\"active\":true,\"endAt\":99,\"highestBid\":{\"name\":\"Bob\",\"amount\":5}}}");
        assertEquals(5.0, AuctionApi.fetchSnapshot(cfg).auction.highestBid.amount);
    }

    @Test
    void bidAnswersOkMinimumErrorOrStatus() throws Exception {
        answer(200, "{\"ok\":true}");
        assertTrue(AuctionApi.submitBid(cfg, "Ana", 10, "007").ok);
        answer(409, "{\"ok\":false,\"requiredMin\":1500}");
        AuctionApi.BidResult low = AuctionApi.submitBid(cfg, "Ana", 10, "007");
        assertFalse(low.ok);
        assertEquals(1500.0, low.requiredMin);
        answer(400, "{\"ok\":false,\"error\":\"Cerrada\"}");
        assertEquals("Cerrada", AuctionApi.submitBid(cfg, "Ana", 10, "007").error);
        answer(502, "<html>Bad gateway</html>");
        // A non-JSON error body still yields a result, with error falling back to the status text
        // and requiredMin left null.
        AuctionApi.BidResult broken = AuctionApi.submitBid(cfg, "Ana", 10, "007");
        assertEquals("HTTP 502", broken.error);
        assertNull(broken.requiredMin);
    }
}
