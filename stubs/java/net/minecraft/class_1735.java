package net.minecraft;

/** Stand-in for Minecraft's container slot (class_1735). */
public class class_1735 {
    private final class_1799 stack;

    public class_1735(class_1799 stack) {
        this.stack = stack;
    }

    public class_1799 method_7677() {
        return stack;
    }
}
