package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_9779;

/** Stand-in for Fabric API's world render context: matrices, camera and tick counter. */
public record WorldRenderContext(class_4587 matrixStack, class_4184 camera, class_9779 tickCounter) {
}
