package net.minecraft;

/** Stand-in for Minecraft's item render state (class_10444): the stack and context to draw. */
public class class_10444 {
    public class_1799 stack;
    public class_811 context;

    public void method_65605() {
        stack = null;
        context = null;
    }
}
