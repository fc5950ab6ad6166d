package net.minecraft;

/** Stand-in for Minecraft's item registry (class_1802): paper, and a stick for other items. */
public final class class_1802 {
    public static final class_1792 field_8407 = new class_1792("Paper");
    public static final class_1792 field_8600 = new class_1792("Stick");

    private class_1802() {
    }
}
