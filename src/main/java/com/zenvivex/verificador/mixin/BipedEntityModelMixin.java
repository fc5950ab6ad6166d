/*
 * Bends a player's main arm upward after the model's pose update whenever BidRaiseAnimation
 * reports a positive wave for that entity id, so a bid raise overrides the pose set before it. The
 * target angle, inward yaw and roll all grow with the wave, are mirrored for a left main arm and
 * are relaxed by three state flags.
 */
package com.zenvivex.verificador.mixin;

import com.zenvivex.verificador.anim.BidRaiseAnimation;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_572.class)
public abstract class BipedEntityModelMixin<T extends class_10034> {

    /**
     * Lets the injected code call the target's own method_2808 to get the model part for a given
     * arm side.
     */
    @Shadow
    protected abstract class_630 method_2808(class_1306 arm);

    /**
     * Injected at TAIL so these angles are applied after the pose the target method computes
     * rather than being overwritten by it.
     */
    @Inject(method = "method_17087(Lnet/minecraft/class_10034;)V", at = @At("TAIL"))
    private void subastas$applyBidRaise(T state, CallbackInfo ci) {
        if (!(state instanceof class_10055 player)) return;

        float wave = BidRaiseAnimation.getWave(player.field_53528);
        if (wave <= 0f) return;

        // Any field_55303 value other than field_6182 counts as a right main arm.
        boolean rightMainArm = player.field_55303 != class_1306.field_6182;
        class_1306 mainArmSide = rightMainArm ? class_1306.field_6183 : class_1306.field_6182;
        class_630 arm = this.method_2808(mainArmSide);

        // Raise the main arm nearly vertical, mirrored for left-handed players.
        float targetPitch = -2.42f - (0.10f * wave);
        float yawBase = rightMainArm ? -0.46f : 0.46f;
        float rollBase = rightMainArm ? 0.08f : -0.08f;

        // At wave 1 the target is -2.52; field_53334 or field_53410 lifts it to -2.36, and
        // field_53413 adds 0.30 more and shrinks the sway to 70%.
        if (player.field_53334 || player.field_53410) {
            targetPitch += 0.16f;
        }
        if (player.field_53413) {
            targetPitch += 0.30f;
            yawBase *= 0.7f;
            rollBase *= 0.7f;
        }

        // A value above the target snaps straight to it, while one below eases 92% of the way,
        // e.g. -3.0 toward -2.52 becomes about -2.56.
        if (arm.field_3654 > targetPitch) {
            arm.field_3654 = targetPitch;
        } else {
            arm.field_3654 += (targetPitch - arm.field_3654) * 0.92f;
        }

        // Sway the arm inward, scaled by the wave strength.
        arm.field_3675 += yawBase * (0.55f + (0.45f * wave));
        // The roll factor runs from 0.40 to 0.75 with the wave, so at wave 1 a right arm gains
        // 0.06 roll on top of the -0.46 yaw added above.
        arm.field_3674 += rollBase * (0.40f + (0.35f * wave));
    }
}
