/*
 * Checks how remote paddles are drawn and posed while Alex, a second client, holds his paleta on
 * the same game server. Before the tests, Steve is verified and holds his paddle, and Alex's
 * script verifies, holds his paddle and places one minimum bid; boot waits until both paddle
 * states have arrived. The render tests add player entities to the client world and call the mixin
 * handlers through reflection with hand-built render states, so each check reads what one handler
 * changed. Players added by a test stay in the world for the tests that follow.
 */
package com.zenvivex.verificador;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zenvivex.verificador.anim.BidRaiseAnimation;
import com.zenvivex.verificador.mixin.BipedEntityModelMixin;
import com.zenvivex.verificador.mixin.PlayerHeldItemFeatureRendererMixin;
import com.zenvivex.verificador.net.PaddleSyncClient;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_811;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import standin.AuctionServer;
import standin.Start;

/** Remote paddles, drawn and posed, as Alex, another client, holds his paleta on the same game server. */
class PaddleRenderTest {
    @TempDir
    static Path dir;
    static AuctionServer server;
    static Process alexClient;
    static Start game;
    static final UUID ALEX = UUID.randomUUID();
    static class_745 alex;
    static String alexModel;

    @BeforeAll
    static void boot() throws Exception {
        // The auction lasts 900 s, long enough for Alex's scripted bid.
        server = AuctionServer.start(0, AuctionJobsTest.auctionDir(dir, 900, "/uploads/lote.png"));
        System.setProperty("verificador.api.lobos", "http://127.0.0.1:" + server.port());
        game = Start.boot(dir.resolve("game"), "Steve", UUID.randomUUID(), "play.game.example");
        game.act("/balance");
        game.act("> Balance: $25,000");
        assertTrue(game.waitFor("[chat] Presiona aquí", 8_000));
        game.act(":hold paleta");
        // Alex holds his paddle, opens the panel and bids, then stays up for 60 s before quitting.
        alexClient = AuctionJobsTest.startOtherClient(dir, server.port(), "Alex", ALEX,
                "/balance\n> Balance: $25,000\n:wait 2000\n:hold paleta\n:wait 3000\n/ordenes\n:wait 2000\n:click Aumento mínimo\n:wait 60000\n:quit\n");
        // Both Alex's state and Steve's own must arrive before any test runs.
        assertTrue(game.tickUntil(() -> PaddleSyncClient.getStateForUuid(ALEX.toString()) != null
                && PaddleSyncClient.getStateForUuid(game.client.field_1724.method_5845()) != null, 20_000));
        alex = player("Alex", ALEX, new class_1799(class_1802.field_8407));
        // The model id is built from the paddle number in Alex's synced state.
        alexModel = "balanceuploader:subasta_" + PaddleSyncClient.getStateForUuid(ALEX.toString()).paddleNumber;
    }

    @AfterAll
    static void stop() {
        alexClient.destroy();
        server.stop();
    }

    static class_745 player(String name, UUID uuid, class_1799 held) {
        // Each call adds a new entity to the world's player list.
        class_745 p = new class_745(game.client.field_1687, new GameProfile(uuid, name));
        p.method_31548().method_5447(0, held);
        game.client.field_1687.method_18456().add(p);
        return p;
    }

    @Test
    void onlyVisibleRemotePlayersWithAnActiveStateGetTheirPaddle() throws Exception {
        player("Zoe", UUID.randomUUID(), new class_1799(class_1802.field_8407));
        // The invisible Alex and Zoe, who has no synced state, must both be skipped.
        player("Alex", ALEX, class_1799.field_8037).invisible = true;
        game.client.shown.clear();
        game.act(":render");
        // Only the visible Alex entity with an active state yields a paddle model.
        assertEquals(java.util.List.of("[render] " + alexModel), game.client.shown);
    }

    @Test
    void remoteBidRaiseStartsHisArmAnimation() throws Exception {
        // Alex's scripted bid must start the arm animation for his entity id.
        assertTrue(game.tickUntil(() -> BidRaiseAnimation.getWave(alex.method_5628()) > 0f, 20_000));
    }

    static class_10444 heldItem(class_742 holder, class_1306 arm) throws Exception {
        class_10055 state = new class_10055();
        // Only the entity id is set; the handler finds the player by it.
        state.field_53528 = holder.method_5628();
        class_10444 itemState = new class_10444();
        // The private mixin handler is looked up by name and argument types, then called on an
        // empty anonymous subclass.
        Method handler = PlayerHeldItemFeatureRendererMixin.class.getDeclaredMethod("subastas$swapRemotePaddle", class_10055.class,
                class_10444.class, class_1306.class, class_4587.class, class_4597.class, int.class, CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(new PlayerHeldItemFeatureRendererMixin() {}, state, itemState, arm, new class_4587(),
                game.client.method_22940().method_23000(), 15728880, new CallbackInfo("method_62594", false));
        // The stack stays null when the handler leaves the item state unchanged.
        return itemState;
    }

    @Test
    void remoteHeldPaperIsDrawnAsHisNumberedPaddle() throws Exception {
        class_10444 right = heldItem(alex, class_1306.field_6183);
        assertEquals(alexModel, String.valueOf(right.stack.method_58694(class_9334.field_54199)));
        assertEquals(class_811.field_4320, right.context);
        // Only the right arm gets the paddle here; the left arm is left alone.
        assertNull(heldItem(alex, class_1306.field_6182).stack);
        // The local player is not swapped, nor are Zoe without state or Alex holding a different
        // item.
        assertNull(heldItem(game.client.field_1724, class_1306.field_6183).stack);
        assertNull(heldItem(player("Zoe", UUID.randomUUID(), new class_1799(class_1802.field_8407)), class_1306.field_6183).stack);
        assertNull(heldItem(player("Alex", ALEX, new class_1799(class_1802.field_8600)), class_1306.field_6183).stack);
    }

    /** The model mixin on two arms, run at the end of the pose as the woven method does. */
    static class_630[] pose(int entityId, class_1306 mainArm) throws Exception {
        class_630 right = new class_630();
        class_630 left = new class_630();
        BipedEntityModelMixin<class_10034> model = new BipedEntityModelMixin<>() {
            @Override
            protected class_630 method_2808(class_1306 arm) {
                return arm == class_1306.field_6182 ? left : right;
            }
        };
        class_10055 state = new class_10055();
        state.field_53528 = entityId;
        state.field_55303 = mainArm;
        // Called as the woven method would at the end of the pose, with the state's entity id and
        // main arm.
        Method handler = BipedEntityModelMixin.class.getDeclaredMethod("subastas$applyBidRaise", class_10034.class, CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(model, state, new CallbackInfo("method_17087", false));
        return new class_630[] {right, left};
    }

    @Test
    void raiseLiftsTheMainArmMirroredForLeftHanded() throws Exception {
        BidRaiseAnimation.trigger(9001);
        // 300 ms lets the animation advance before the pose is read.
        Thread.sleep(300);
        class_630[] rightHanded = pose(9001, class_1306.field_6183);
        // For a right-handed player the right part gets field_3654 near -2.52 and field_3675 near
        // -0.46, and the left part stays at 0.
        assertEquals(-2.52f, rightHanded[0].field_3654, 0.01f);
        assertEquals(-0.46f, rightHanded[0].field_3675, 0.01f);
        assertEquals(0f, rightHanded[1].field_3654);
        class_630[] leftHanded = pose(9001, class_1306.field_6182);
        assertEquals(-2.52f, leftHanded[1].field_3654, 0.01f);
        // Left-handed, the left part moves instead, with field_3675 flipped to +0.46.
        assertEquals(0.46f, leftHanded[1].field_3675, 0.01f);
        assertEquals(0f, leftHanded[0].field_3654);
        class_630[] none = pose(9002, class_1306.field_6183);
        // Entity 9002 was never triggered, so no arm moves.
        assertEquals(0f, none[0].field_3654);
    }
}
