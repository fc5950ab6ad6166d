package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's mutable text (class_5250): a string, its style and appended parts. */
public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    public class_5250(String text) {
        this.text = text == null ? "" : text;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    public class_5250 method_10862(class_2583 newStyle) {
        style = newStyle;
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The click event of this text or of the first appended part that has one; null if none. */
    public class_2558 clickEvent() {
        if (style.click != null) return style.click;
        for (class_2561 s : siblings) {
            if (s instanceof class_5250 m && m.clickEvent() != null) return m.clickEvent();
        }
        return null;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
