package net.minecraft;

/** Stand-in for Minecraft's render tick counter (class_9779). */
public class class_9779 {
    public float method_60637(boolean ignoreFreeze) {
        return 1.0f;
    }
}
