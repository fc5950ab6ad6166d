package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's screen (class_437): its widgets get clicks, drags, releases, keys and
 * characters; escape (256) closes it.
 */
public class class_437 {
    public final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    public class_310 field_22787;
    public class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Called by the client when the screen is set: clears the widgets and runs init. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    public List<class_339> children() {
        return children;
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_48265(class_339 widget) {
        method_25395(widget);
    }

    public void method_25395(class_339 widget) {
        if (focused != null) focused.method_25365(false);
        focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    public boolean method_25402(double mx, double my, int button) {
        for (class_339 child : children) {
            if (child.method_25402(mx, my, button)) {
                method_25395(child);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.method_25403(mx, my, button, dx, dy);
    }

    public boolean method_25406(double mx, double my, int button) {
        dragging = false;
        return focused != null && focused.method_25406(mx, my, button);
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here; Minecraft first asks shouldCloseOnEsc, and Tab and the arrow
        // keys also move focus.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25393() {
    }

    /**
     * Unlike Minecraft's Screen, no background is drawn before the widgets.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : children) child.method_25394(context, mouseX, mouseY, delta);
    }
}
