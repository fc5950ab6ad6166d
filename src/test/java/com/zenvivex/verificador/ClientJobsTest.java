/*
 * Runs the jobs that need no auction server: the API points at a local port with nothing
 * listening, so any network step fails. One game started by Start with a fresh UUID is shared by
 * all tests, and after each one the screen is reset, the hand emptied and shown cleared. The tests
 * check the files written on load, profile switching, paddle tooltips and models, the use key, the
 * load error, the GUI editor, opening URLs, balance polling and which commands arm the balance
 * capture.
 */
package com.zenvivex.verificador;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvaro.balanceuploader.config.ModConfigManager;
import com.zenvivex.verificador.config.VerificadorConfigManager;
import com.zenvivex.verificador.ui.OrdersScreen;
import com.zenvivex.verificador.ui.SubastasGuiSettingsScreen;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Start;

/** The jobs that need no auction server, through the mod as the start loads it. */
class ClientJobsTest {
    @TempDir
    static Path dir;
    static Start game;

    @BeforeAll
    static void boot() throws Exception {
        // The API points at a closed local port.
        int port;
        // The socket takes a free port and is closed at once, leaving the port with nothing
        // listening.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("verificador.api.lobos", "http://127.0.0.1:" + port);
        System.setProperty("verificador.api.hermandad", "http://127.0.0.1:" + port);
        game = Start.boot(dir, "Steve", UUID.randomUUID(), "play.game.example");
    }

    @AfterEach
    void reset() throws Exception {
        game.client.method_1507(null);
        game.act(":hold");
        game.client.shown.clear();
    }

    static Path config(String file) {
        return dir.resolve("config").resolve(file);
    }

    static String paddle() {
        // Three digits with leading zeros, matching the chat and tooltip text, for example 7 as
        // "007".
        return String.format("%03d", com.jalvaro.balanceuploader.BalanceUploaderClient.getActivePaddleNumber());
    }

    @Test
    void loadCreatesConfigIdentityAndPaddleNumber() throws Exception {
        // A fresh load writes the config with the x3 GUI profile and creates the balance config,
        // the identity and the paddle number file.
        assertTrue(Files.readString(config("verificador.json")).contains("\"guiProfile\": \"x3\""));
        assertTrue(Files.exists(config("balanceuploader.json")));
        assertTrue(Files.exists(config("verificador/identity.dat")));
        assertTrue(Files.exists(config("verificador/paddle_number.dat")));
    }

    @Test
    void miPaletaShowsTheNumber() throws Exception {
        game.act("/mipaleta");
        assertTrue(game.client.shown.contains("[chat] Tu número de participante es " + paddle()));
    }

    @Test
    void profileSwitchKeepsItsOwnFolderAndIsSaved() throws Exception {
        game.act("/subastas perfil hermandad");
        assertTrue(game.client.shown.contains("[chat] §a[Subastas] Perfil cambiado a §fClan Sur"));
        // Each profile keeps its own identity and paddle number under its own subfolder.
        assertTrue(Files.exists(config("verificador/hermandad/identity.dat")));
        assertTrue(Files.exists(config("verificador/hermandad/paddle_number.dat")));
        assertTrue(Files.readString(config("verificador.json")).contains("\"activeProfile\": \"hermandad\""));
        game.act("/subastasperfil ver");
        assertTrue(game.client.shown.stream().anyMatch(l -> l.startsWith("[chat] §b[Subastas] Perfil activo: §fClan Sur")));
        game.act("/subastasperfil lobos");
        // Given twice, so the second call hits the already-active branch.
        game.act("/subastasperfil lobos");
        assertTrue(game.client.shown.contains("[chat] §e[Subastas] Ya estabas usando §fClan Norte"));
    }

    @Test
    void tooltipOfAPaddle() throws Exception {
        // The extra spaces and capital P check that the name match ignores case and surrounding
        // spaces.
        game.act(":hold  Paleta ");
        game.act(":tooltip");
        assertTrue(game.client.shown.contains("[tooltip] Participante de subasta"));
        assertTrue(game.client.shown.contains("[tooltip] Número: " + paddle()));
        game.client.shown.clear();
        game.act(":hold papel");
        game.act(":tooltip");
        assertFalse(game.client.shown.contains("[tooltip] Participante de subasta"));
    }

    @Test
    void paddleModelsInInventoryContainerAndCursor() throws Exception {
        class_2960 model = class_2960.method_60655("balanceuploader", "subasta_" + paddle());
        class_1799 inSlot = named("paleta");
        class_1799 oldPaddle = named("nota");
        // A paper not named paleta that carries a subasta model must lose it on the next tick.
        oldPaddle.method_57379(class_9334.field_54199, class_2960.method_60655("balanceuploader", "subasta_001"));
        class_1799 otherModel = named("nota");
        // A model outside the balanceuploader namespace is left as it is.
        otherModel.method_57379(class_9334.field_54199, class_2960.method_60655("minecraft", "map"));
        game.client.field_1724.method_31548().method_5447(5, inSlot);
        game.client.field_1724.method_31548().method_5447(6, oldPaddle);
        game.client.field_1724.method_31548().method_5447(7, otherModel);
        game.client.field_1724.field_7512.field_7761.add(new class_1735(named("paleta")));
        game.client.field_1724.field_7512.cursor = named("PALETA");
        // One tick updates the stacks in the inventory slot, the container slot and the cursor.
        game.tick();
        assertEquals(model, inSlot.method_58694(class_9334.field_54199));
        assertEquals(model, game.client.field_1724.field_7512.field_7761.get(0).method_7677().method_58694(class_9334.field_54199));
        assertEquals(model, game.client.field_1724.field_7512.cursor.method_58694(class_9334.field_54199));
        assertNull(oldPaddle.method_58694(class_9334.field_54199));
        assertEquals("minecraft:map", otherModel.method_58694(class_9334.field_54199).toString());
    }

    static class_1799 named(String name) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        return stack;
    }

    @Test
    void useKeyWithPaddleOpensThePanelOnlyForAPaddle() throws Exception {
        game.act(":hold papel");
        game.act(":use");
        // Holding plain paper, the use key opens nothing.
        assertNull(game.client.field_1755);
        game.act(":hold paleta");
        game.act(":use");
        assertInstanceOf(OrdersScreen.class, game.client.field_1755);
    }

    @Test
    void unreachableServerShowsLoadError() throws Exception {
        game.act("/subastas");
        assertTrue(game.client.shown.contains("[chat] §a[Subastas] Abriendo panel de subasta..."));
        // The load runs against the closed port, so the panel is open but shows the load error.
        game.tick();
        assertInstanceOf(OrdersScreen.class, game.client.field_1755);
        assertTrue(AuctionJobsTest.screenShows(game, "Error cargando subasta"));
    }

    @Test
    void editorDragsSavesAndReturnsToThePanel() throws Exception {
        game.act("/ordenes");
        game.tick();
        game.act(":click ⚙");
        assertInstanceOf(SubastasGuiSettingsScreen.class, game.client.field_1755);
        // A drag of 40 right and 30 down is saved as dx 40, dy 30 on the center panel.
        game.act(":drag 480 300 520 330");
        game.act(":click x4");
        game.act(":click Guardar");
        assertInstanceOf(OrdersScreen.class, game.client.field_1755);
        String json = Files.readString(config("verificador.json"));
        assertTrue(json.contains("\"guiProfile\": \"x4\""));
        assertTrue(json.replaceAll("\\s", "").contains("\"centerPanel\":{\"dx\":40,\"dy\":30"));
        game.act("/subastasgui");
        game.tick();
        game.act(":click Restablecer");
        // After Restablecer, leaving with this key returns to the panel with the reset offsets
        // saved.
        game.act(":key 256");
        assertInstanceOf(OrdersScreen.class, game.client.field_1755);
        assertTrue(Files.readString(config("verificador.json")).replaceAll("\\s", "").contains("\"centerPanel\":{\"dx\":0,\"dy\":0"));
        // Puts the in-memory GUI profile back to x3 for the later tests.
        VerificadorConfigManager.get().guiProfile = "x3";
    }

    @Test
    void editorKeepsMinimumPanelSizes() throws Exception {
        game.act("/subastasgui");
        game.tick();
        // Center right edge far left, left panel bottom edge far up.
        game.act(":drag 727 276 227 276");
        game.act(":drag 122 453 122 53");
        // Each delta equals minimum minus starting size: center width 496 stops at 300, giving
        // -196; left height 356 stops at 180, giving -176.
        assertEquals(300 - 496, VerificadorConfigManager.get().centerPanel.dw);
        assertEquals(180 - 356, VerificadorConfigManager.get().leftPanel.dh);
        assertTrue(AuctionJobsTest.screenShows(game, "Subasta  300x356"));
        assertTrue(AuctionJobsTest.screenShows(game, "Modelo  194x180"));
        // Right panel: left edge far right, then top edge far down; its right and bottom edges stay.
        game.act(":drag 742 276 942 276");
        game.act(":drag 838 99 838 539");
        var right = VerificadorConfigManager.get().rightPanel;
        assertEquals(120 - 194, right.dw);
        assertEquals(-right.dw, right.dx);
        assertEquals(180 - 356, right.dh);
        assertEquals(-right.dh, right.dy);
        // Resets the layout so later tests start from the default panel sizes.
        game.act(":click Restablecer");
    }

    @Test
    void openAuctionCommandOpensTheUrl() throws Exception {
        game.act("/lnopenauction https://example.org/x");
        game.tick();
        assertTrue(game.client.shown.contains("[open] https://example.org/x"));
        // A file: URL is not opened; the player gets the failure message instead.
        game.act("/lnopenauction file:///etc/hosts");
        game.tick();
        assertFalse(game.client.shown.contains("[open] file:///etc/hosts"));
        assertTrue(game.client.shown.contains("[chat] §cNo se pudo abrir la subasta automáticamente."));
    }

    @Test
    void pollingSendsTheBalanceCommand() throws Exception {
        ModConfigManager.get().pollIntervalMs = 60_000;
        game.tick();
        // Reset before the assertion so later ticks do not keep sending the command.
        ModConfigManager.get().pollIntervalMs = 0;
        assertTrue(game.client.shown.contains("[server] /balance"));
    }

    @Test
    void balanceCommandsArmTheCaptureWindow() throws Exception {
        // Set without a slash, so /saldo must also arm the capture.
        ModConfigManager.get().command = "saldo";
        // Case, trailing spaces and arguments do not stop these commands from arming it.
        for (String cmd : new String[] {"/balance", "/BAL ", "/money x", "/coins", "/saldo"}) {
            game.client.shown.clear();
            game.act(cmd);
            game.act("> Balance: $5");
            // The reply is captured, but the closed port makes access generation fail, which shows
            // the capture happened.
            assertTrue(game.waitFor("No se pudo generar el acceso a subastas.", 5_000), cmd);
        }
        // A longer command sharing a prefix and plain chat must not arm the capture.
        for (String cmd : new String[] {"/balancetop", "hola"}) {
            game.client.shown.clear();
            game.act(cmd);
            game.act("> Balance: $5");
            assertFalse(game.waitFor("No se pudo generar", 500), cmd);
        }
    }
}
