package net.minecraft;

/** Stand-in for Minecraft's held-item feature renderer (class_5697): drawing is left to the host. */
public class class_5697 {
    protected void method_62594(class_10055 state, class_10444 itemState, class_1306 arm, class_4587 matrices,
            class_4597 vertexConsumers, int light) {
    }
}
