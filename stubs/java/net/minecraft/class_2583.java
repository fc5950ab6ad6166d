package net.minecraft;

/** Stand-in for Minecraft's text style (class_2583): colour, bold, underline and click event. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, false, null);

    public final class_124 color;
    /**
     * Bold and underline are plain booleans here; in Minecraft's Style an unset value is null and
     * is taken from the parent text.
     */
    public final boolean bold;
    public final boolean underline;
    public final class_2558 click;

    private class_2583(class_124 color, boolean bold, boolean underline, class_2558 click) {
        this.color = color;
        this.bold = bold;
        this.underline = underline;
        this.click = click;
    }

    public class_2583 method_10977(class_124 c) {
        return new class_2583(c, bold, underline, click);
    }

    public class_2583 method_10982(boolean b) {
        return new class_2583(color, b, underline, click);
    }

    public class_2583 method_30938(boolean u) {
        return new class_2583(color, bold, u, click);
    }

    public class_2583 method_10958(class_2558 c) {
        return new class_2583(color, bold, underline, c);
    }
}
