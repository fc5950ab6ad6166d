/*
 * Draws a paddle item beside every other player whose synced paddle state is active, once per
 * frame after entities render; init must run first to register that hook. Each frame it looks up
 * PaddleSyncClient state by the player's UUID string, builds a paddle stack from the paddle
 * number, places it with a pushed matrix and queues it into the shared buffer, which is flushed
 * once after the loop.
 */
package com.zenvivex.verificador.render;

import com.zenvivex.verificador.net.PaddleSyncClient;
import com.zenvivex.verificador.net.dto.RemotePaddleState;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_918;

public final class RemotePaddleRenderer {
    private RemotePaddleRenderer() {}

    public static void init() {
        WorldRenderEvents.AFTER_ENTITIES.register(RemotePaddleRenderer::onAfterEntities);
    }

    private static void onAfterEntities(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // No world or local player means nothing to draw against, so the whole frame is skipped.
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        class_4587 matrices = context.matrixStack();
        if (matrices == null) {
            return;
        }

        class_4597.class_4598 vcp = client.method_22940().method_23000();
        class_918 itemRenderer = client.method_1480();
        class_243 cameraPos = context.camera().method_19326();
        float delta = context.tickCounter().method_60637(true);
        // Wall-clock milliseconds, so expiresAt is compared as an epoch-millisecond value.
        long now = System.currentTimeMillis();

        for (class_742 player : client.field_1687.method_18456()) {
            // The local player and players flagged by method_5767 never get a paddle from this
            // pass.
            if (player == null || player == client.field_1724 || player.method_5767()) {
                continue;
            }

            RemotePaddleState state = PaddleSyncClient.getStateForUuid(player.method_5845());
            if (state == null || !state.isActive(now)) {
                continue;
            }

            // Place the paddle beside the player at upper-body height, turned with the player's yaw
            class_243 render = player.method_30950(delta).method_1020(cameraPos);
            matrices.method_22903();
            matrices.method_22904(render.field_1352, render.field_1351 + player.method_17682() * 0.78 + 0.15, render.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-player.method_5705(delta)));
            // This offset is applied after the yaw turn, so it moves with the player's facing
            // rather than along world axes.
            matrices.method_22904(0.24, 0.02, -0.08);
            matrices.method_22907(class_7833.field_40718.rotationDegrees(90.0f));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));
            matrices.method_22905(0.6f, 0.6f, 0.6f);

            // The stack is rebuilt every frame from the current paddle number, so a changed number
            // shows on the next frame.
            class_1799 stack = PaddleSyncClient.buildRemotePaddleStack(state.paddleNumber);
            itemRenderer.method_23178(
                stack,
                class_811.field_4319,
                15728880,
                class_4608.field_21444,
                matrices,
                vcp,
                client.field_1687,
                0
            );

            // Popping here keeps each player's transforms from stacking onto the next player's.
            matrices.method_22909();
        }

        // Flushing once after the loop draws every paddle queued above in one pass.
        vcp.method_22993();
    }
}
