/*
 * Runs the auction jobs end to end: an AuctionServer on a free local port and one game started by
 * Start share one temp folder. Before any test, the player is verified with a $25,000 balance, so
 * the installation is registered for paddle presence. The tests then drive the bid panel, image
 * loading, eligibility links, host checks, signature refusal and paddle presence through game.act
 * commands, reading results from game.client.shown. After each test the screen is reset and shown
 * is cleared, so every assertion reads only output produced by its own test.
 */
package com.zenvivex.verificador;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvaro.balanceuploader.BalanceUploaderClient;
import com.zenvivex.verificador.anim.BidRaiseAnimation;
import com.zenvivex.verificador.net.PaddleSyncClient;
import com.zenvivex.verificador.net.dto.RemotePaddleState;

import java.io.DataInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.AuctionServer;
import standin.Start;

/** The jobs that talk to the auction server, against its stand-in on a free local port. */
class AuctionJobsTest {
    /**
     * Static, so the server, the game folder and the second client share it across every test in
     * the class.
     */
    @TempDir
    static Path dir;
    static AuctionServer server;
    static Start game;
    static final UUID ME = UUID.randomUUID();

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 lets the server take a free port; the five image paths are joined by "|" and read
        // in that order by the image tests.
        server = AuctionServer.start(0, auctionDir(dir, 900,
                "/uploads/falta.png|/uploads/lote.webp|/uploads/nota.txt|/uploads/lote.png|/uploads/lote.gif"));
        // The two profile bases differ only by a trailing slash, so both forms reach URL building.
        System.setProperty("verificador.api.lobos", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("verificador.api.hermandad", "http://127.0.0.1:" + server.port());
        game = Start.boot(dir.resolve("game"), "Steve", ME, "play.game.example");
        // Paddle presence needs an installation registered by a balance verification.
        game.act("/balance");
        game.act("> Balance: $25,000");
        // The link message only appears once the balance verification is accepted, so boot fails
        // here if registration did not happen.
        assertTrue(game.waitFor("[chat] Presiona aquí para abrir la subasta", 8_000));
    }

    /** An auction folder as the server reads it: auction.json and uploads/. */
    static Path auctionDir(Path root, int durationSec, String images) throws Exception {
        // The folder holds auction.json with startPrice 1000, minIncrement 250, minBalance 10000
        // and the given duration, plus an uploads folder.
        Path d = root.resolve("auction");
        Files.createDirectories(d.resolve("uploads"));
        Files.writeString(d.resolve("auction.json"), "{\"minBalance\":10000,\"countdownSec\":7,\"item\":{\"id\":\"l1\",\"title\":\"Casco raro\","
                + "\"imageUrl\":\"" + images + "\",\"startPrice\":1000,\"minIncrement\":250,\"durationSec\":" + durationSec + ",\"desc\":\"Protección IV\"}}");
        // lote.png and lote.gif are real images copied from the project; falta.png is never
        // created, so it answers 404.
        for (String f : new String[] {"lote.png", "lote.gif"}) Files.copy(Path.of("stubs/auction/uploads", f), d.resolve("uploads").resolve(f));
        // The .webp file is only a short text header, and the panel is expected to refuse it as
        // unsupported WEBP.
        Files.writeString(d.resolve("uploads/lote.webp"), "RIFF0000WEBP");
        Files.writeString(d.resolve("uploads/nota.txt"), "hola");
        return d;
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void reset() throws Exception {
        // Runs after each test so the next one starts with no open screen and an empty shown list.
        game.client.method_1507(null);
        game.client.shown.clear();
    }

    static boolean screenShows(String text) throws Exception {
        return screenShows(game, text);
    }

    /** Ticks until the open screen draws a line containing text (up to 10 s). */
    static boolean screenShows(Start game, String text) throws Exception {
        // Each tick clears shown and redraws the screen with ":screen", so the check only sees the
        // latest dump.
        return game.tickUntil(() -> {
            game.client.shown.clear();
            try {
                game.act(":screen");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return game.client.shown.stream().anyMatch(l -> l.contains(text));
        }, 10_000);
    }

    @Test
    void panelShowsTheAuctionAndTakesTheThreeKindsOfBid() throws Exception {
        game.act("/ordenes");
        assertTrue(screenShows("texto: Casco raro"));
        assertTrue(screenShows("texto: $1,000"));
        assertTrue(screenShows("texto: Protección IV"));
        // With a duration of 900 s the timer starts at 15:00, so after a moment it reads 14:.
        assertTrue(screenShows("texto: 14:"));
        game.act(":click Aumento mínimo");
        assertTrue(screenShows("¡Puja aceptada!"));
        // The local player's arm animation starts right after the accepted bid.
        assertTrue(BidRaiseAnimation.getWave(game.client.field_1724.method_5628()) > 0f);
        assertTrue(game.tickUntil(() -> {
            // The raise also reaches the paddle sync state for this player's own UUID.
            RemotePaddleState own = PaddleSyncClient.getStateForUuid(ME.toString());
            return own != null && own.raiseUntil > 0;
        }, 8_000));
        assertTrue(screenShows("texto: Steve"));
        game.act(":click Duplicar");
        // The first bid was at the 1,000 start price, and Duplicar doubles it to 2,000.
        assertTrue(screenShows("texto: $2,000"));
        // Focus the amount field (a click on it), then type.
        game.act(":drag 800 200 800 200");
        game.act(":type 2,100");
        game.act(":click Monto personalizado");
        // 2,100 is below 2,000 plus the 250 increment, so the server answers with the 2,250
        // minimum.
        assertTrue(screenShows("Puja muy baja. Mínimo: $2,250"));
        game.act(":drag 800 200 800 200");
        game.act(":type x");
        game.act(":click Monto personalizado");
        assertTrue(screenShows("Monto inválido."));
        game.act(":drag 800 200 800 200");
        for (int i = 0; i < 6; i++) game.act(":key 259");
        game.act(":type 3000");
        game.act(":click Monto personalizado");
        assertTrue(screenShows("texto: $3,000"));
        // A raise whose broadcast fails (this profile is not verified) stops reposting when it ends.
        game.act("/subastas perfil hermandad");
        game.act(":hold paleta");
        game.act(":wait 500");
        game.act(":click Aumento mínimo");
        // 3,000 plus the 250 increment gives 3,250.
        assertTrue(screenShows("texto: $3,250"));
        game.act(":wait 2000");
        // Counts challenge requests after the raise has had time to end, then allows at most three
        // more over the next 2 s.
        int challenges = server.challengeRequests();
        game.act(":wait 2000");
        game.act(":hold");
        // The profile is switched back before asserting, so later tests run under lobos even if
        // the assertion fails.
        game.act("/subastas perfil lobos");
        assertTrue(server.challengeRequests() - challenges <= 3);
    }

    @Test
    void imagesPngGifSteppedMissingWebpAndNotAnImage() throws Exception {
        game.act("/ordenes");
        // falta.png, the first of the five paths, was never written, so the first image reports
        // HTTP 404.
        assertTrue(screenShows("Sin imagen (HTTP 404)"));
        assertTrue(screenShows("texto: 1/5"));
        // Clicking ">" moves through the remaining four in list order: webp, txt, png, gif.
        String[] expected = {"Sin imagen (WEBP no soportado)", "Sin imagen (CT text/plain)", "imagen: verificador:order_img_", "imagen: verificador:order_gif_"};
        for (String e : expected) {
            game.act(":click >");
            assertTrue(screenShows(e), e);
        }
        assertTrue(screenShows("texto: 5/5"));
    }

    @Test
    void eligibleBalanceGivesTheLinkAndThePaddleNumber() throws Exception {
        game.act("/balance");
        game.act("> Balance: $25,000");
        assertTrue(game.waitFor("[chat] Presiona aquí para abrir la subasta", 8_000));
        game.act(":chatclick");
        assertTrue(game.waitFor("[open] http://127.0.0.1:" + server.port() + "/subasta?acceso=", 3_000));
        int stored = BalanceUploaderClient.getActivePaddleNumber();
        game.act("/mipaleta");
        // The number is shown with three digits, for example 7 as "007".
        assertTrue(game.client.shown.contains("[chat] Tu número de participante es " + String.format("%03d", stored)));
        game.act("/bal");
        game.act("> Balance: $50");
        // $50 is below the 10000 minBalance in auction.json.
        assertTrue(game.waitFor("[chat] No elegible. Saldo mínimo: 10000", 8_000));
        // A refused balance keeps the stored paddle number.
        assertEquals(stored, BalanceUploaderClient.getActivePaddleNumber());
    }

    @Test
    void balanceOnOtherHostsIsNotSent() throws Exception {
        // The host is changed only for this test and put back before the assertion, so a failure
        // cannot leave it on the other host.
        game.client.method_1558().field_3761 = "mc.otro.net:25565";
        game.act("/balance");
        game.act("> Balance: $25,000");
        // Any chat line within 1.5 s would mean the balance was handled on the other host.
        boolean answered = game.waitFor("[chat] ", 1_500);
        game.client.method_1558().field_3761 = "play.game.example";
        assertFalse(answered);
    }

    @Test
    void wrongBalanceSignatureIsRefused() throws Exception {
        game.act("/subastas perfil hermandad");
        String id;
        File identity = dir.resolve("game/config/verificador/hermandad/identity.dat").toFile();
        try (DataInputStream in = new DataInputStream(new java.io.FileInputStream(identity))) {
            // The first UTF string is skipped; the second is the installation id.
            in.readUTF();
            id = in.readUTF();
        }
        // Someone registered this id first with another secret: the client's signature is wrong.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/api/mod/install/register"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"installationId\":\"" + id + "\",\"installationSecret\":\"otro\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        game.act("/balance");
        game.act("> Balance: $25,000");
        boolean refused = game.waitFor("[chat] El servidor rechazó la verificación del mod.", 8_000);
        // Switched back before asserting, so a failure does not leave the hermandad profile
        // active.
        game.act("/subastas perfil lobos");
        assertTrue(refused);
    }

    @Test
    void heldPaddlePresenceIsAcceptedAndAnotherPlayersStateArrives() throws Exception {
        game.act(":hold paleta");
        // Holding a paper named paleta makes this player's own state arrive from the server.
        assertTrue(game.tickUntil(() -> PaddleSyncClient.getStateForUuid(ME.toString()) != null, 8_000));
        UUID alex = UUID.randomUUID();
        // Alex verifies, holds his paddle for 15 s and quits, all from the script on his stdin.
        Process other = startOtherClient(dir, server.port(), "Alex", alex, "/balance\n> Balance: $25,000\n:wait 2000\n:hold paleta\n:wait 15000\n:quit\n");
        try {
            assertTrue(game.tickUntil(() -> PaddleSyncClient.getStateForUuid(alex.toString()) != null, 20_000));
            assertEquals("Alex", PaddleSyncClient.getStateForUuid(alex.toString()).name);
        } finally {
            // The second process is ended even when the assertions fail.
            other.destroy();
        }
        // Another game server host while the old stream waits: one new stream, not two.
        Set<Thread> before = streamThreads();
        // Changing the host while the old stream waits must start exactly one new stream thread,
        // counted by name.
        game.client.method_1558().field_3761 = "otro.game.example";
        game.act(":wait 1500");
        Set<Thread> started = streamThreads();
        started.removeAll(before);
        game.client.method_1558().field_3761 = "play.game.example";
        assertEquals(1, started.size());
        game.act(":hold");
        // Emptying the hand removes this player's state again.
        assertTrue(game.tickUntil(() -> PaddleSyncClient.getStateForUuid(ME.toString()) == null, 8_000));
    }

    /**
     * Every live thread named subastas-paddle-stream, read from the JVM's thread list.
     */
    static Set<Thread> streamThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("subastas-paddle-stream"))
                .collect(Collectors.toSet());
    }

    /** A second client through the start, on the same game server host and auction server. */
    static Process startOtherClient(Path dir, int port, String name, UUID uuid, String input) throws Exception {
        // Starts Start's main in a new JVM with this test's classpath and its own folder under
        // dir; its output is discarded.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Start", "--dir", dir.resolve(name).toString(),
                "--name", name, "--uuid", uuid.toString(), "--port", String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The script goes to the child's stdin; the flush pushes it out before the method returns.
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().flush();
        return p;
    }
}
