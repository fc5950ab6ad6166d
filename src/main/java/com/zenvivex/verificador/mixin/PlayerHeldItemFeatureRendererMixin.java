/*
 * Before the target method draws a player's held item, checks whether that player is someone other
 * than the local player, holds a field_8407 stack in the arm being drawn and has an active synced
 * state in PaddleSyncClient. If all hold, the item render state is cleared and refilled from a
 * paddle stack built for that state's paddle number. The injection runs at HEAD without
 * cancelling, so the original method goes on to draw the refilled state.
 */
package com.zenvivex.verificador.mixin;

import com.zenvivex.verificador.net.PaddleSyncClient;
import com.zenvivex.verificador.net.dto.RemotePaddleState;

import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5697;
import net.minecraft.class_742;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5697.class)
public abstract class PlayerHeldItemFeatureRendererMixin {

    @Inject(
            method = "method_62594(Lnet/minecraft/class_10055;Lnet/minecraft/class_10444;Lnet/minecraft/class_1306;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD")
    )
    private void subastas$swapRemotePaddle(
            class_10055 state,
            class_10444 itemRenderState,
            class_1306 arm,
            class_4587 matrixStack,
            class_4597 vertexConsumers,
            int light,
            CallbackInfo ci) {
        if (state == null || itemRenderState == null || arm == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        // Only remote players get their paddle swapped here.
        if (state.field_53528 == client.field_1724.method_5628()) {
            return;
        }

        class_742 remotePlayer = null;
        // The render state carries only the id, so the entity is found by scanning the world's
        // players; if none matches, nothing is swapped.
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == null) continue;
            if (player.method_5628() == state.field_53528) {
                remotePlayer = player;
                break;
            }
        }
        if (remotePlayer == null) {
            return;
        }

        // Takes the method_6047 stack when the drawn arm equals the player's method_6068 side and
        // method_6079 otherwise, so only an arm actually holding field_8407 gets swapped.
        class_1799 heldStack = remotePlayer.method_6068() == arm
                ? remotePlayer.method_6047()
                : remotePlayer.method_6079();
        if (heldStack == null || heldStack.method_7960() || !heldStack.method_31574(class_1802.field_8407)) {
            return;
        }

        // The lookup uses the player's method_5845 string, normalized inside getStateForUuid; a
        // missing or expired state keeps the normal item.
        RemotePaddleState remote = PaddleSyncClient.getStateForUuid(remotePlayer.method_5845());
        if (remote == null || !remote.isActive(System.currentTimeMillis())) {
            return;
        }

        class_1799 replacement = PaddleSyncClient.buildRemotePaddleStack(remote.paddleNumber);
        // The state is cleared before method_65597 refills it from the replacement, and the
        // display context follows the arm: field_4320 for field_6183, field_4323 otherwise.
        itemRenderState.method_65605();
        client.method_65386().method_65597(
                itemRenderState,
                replacement,
                arm == class_1306.field_6183 ? class_811.field_4320 : class_811.field_4323,
                remotePlayer
        );
    }
}
