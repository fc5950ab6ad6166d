package net.minecraft;

/** Stand-in for Minecraft's render pipelines (class_10799): the textured GUI pipeline. */
public final class class_10799 {
    public static final Object field_59968 = "gui_textured";

    private class_10799() {
    }
}
