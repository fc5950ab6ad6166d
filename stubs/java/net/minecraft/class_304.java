package net.minecraft;

/** Stand-in for Minecraft's key binding (class_304). */
public class class_304 {
    private boolean pressed;

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean value) {
        pressed = value;
    }
}
