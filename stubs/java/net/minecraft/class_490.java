package net.minecraft;

/** Stand-in for Minecraft's inventory screen (class_490): drawing an entity is left to the host. */
public final class class_490 {
    private class_490() {
    }

    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float yaw,
            float mouseX, float mouseY, class_1309 entity) {
    }
}
