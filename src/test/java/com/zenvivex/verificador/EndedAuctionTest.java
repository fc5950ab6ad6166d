/*
 * Runs one short auction to its end: with durationSec 8, another bidder leads first, the player
 * outbids him, and after the end only the winner can pay once. Bob's bid goes straight through
 * AuctionApi.submitBid, while Ana bids through the panel. The assertions check that the Pagar
 * button stays hidden and inactive while the auction runs, that the final price and winner appear
 * after it ends, and that a second click on Pagar sends nothing.
 */
package com.zenvivex.verificador;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvivex.verificador.config.VerificadorConfigManager;
import com.zenvivex.verificador.net.AuctionApi;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.AuctionServer;
import standin.Start;

/** The panel after the end, and payment: an auction of a few seconds, outbid by the player, then paid. */
class EndedAuctionTest {
    @TempDir
    Path dir;

    @Test
    void onlyTheWinnerOfTheEndedAuctionPays() throws Exception {
        AuctionServer server = AuctionServer.start(0, AuctionJobsTest.auctionDir(dir, 8, "/uploads/lote.png"));
        System.setProperty("verificador.api.lobos", "http://127.0.0.1:" + server.port());
        Start game = Start.boot(dir.resolve("game"), "Ana", UUID.randomUUID(), "play.game.example");
        // Another player leads first.
        assertTrue(AuctionApi.submitBid(VerificadorConfigManager.get(), "Bob", 1000, "002").ok);
        game.act("/subastas");
        assertTrue(AuctionJobsTest.screenShows(game, "texto: Bob"));
        assertTrue(AuctionJobsTest.screenShows(game, "widget: Pagar @751,219 inactivo oculto"));
        game.act(":click Aumento mínimo");
        // Leading a running auction is not winning it yet.
        assertTrue(AuctionJobsTest.screenShows(game, "texto: $1,250"));
        // These read the same screen dump that the wait above left in shown.
        assertTrue(game.client.shown.contains("  texto: Ganando actualmente"));
        assertTrue(game.client.shown.contains("  widget: Pagar @751,219 inactivo oculto"));
        assertTrue(AuctionJobsTest.screenShows(game, "texto: Ana"));
        assertTrue(AuctionJobsTest.screenShows(game, "texto: Precio final"));
        assertTrue(AuctionJobsTest.screenShows(game, "texto: Ganador"));
        assertTrue(AuctionJobsTest.screenShows(game, "texto: $1,250"));
        game.act(":click Pagar");
        // The payment command carries the final price with two decimals.
        assertTrue(game.client.shown.contains("[server] /pay Cobrador7 1250.00"));
        game.client.shown.clear();
        game.act(":click Pagar");
        assertFalse(game.client.shown.stream().anyMatch(l -> l.startsWith("[server] /pay")));
        server.stop();
    }
}
