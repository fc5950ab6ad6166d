package net.minecraft;

/**
 * Stand-in for Minecraft's clickable widget (class_339): position, size, message, active and
 * visible. A click runs only when the widget is active, visible and hit.
 */
public abstract class class_339 {
    private int field_22760;
    private int field_22761;
    public int field_22758;
    public int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int w, int h, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = w;
        this.field_22759 = h;
        this.message = message;
    }

    public int method_46426() {
        return field_22760;
    }

    public int method_46427() {
        return field_22761;
    }

    public void method_48229(int x, int y) {
        field_22760 = x;
        field_22761 = y;
    }

    public void method_25358(int w) {
        field_22758 = w;
    }

    public class_2561 method_25369() {
        return message;
    }

    /**
     * The tooltip is dropped here, whereas Minecraft's widget keeps it for display on hover.
     */
    public void method_47400(class_7919 tooltip) {
    }

    /**
     * Always false here; in Minecraft this reports whether the mouse was over the widget at the
     * last render.
     */
    public boolean method_49606() {
        return false;
    }

    public boolean method_25370() {
        return focused;
    }

    public void method_25365(boolean value) {
        focused = value;
    }

    protected boolean isHit(double mx, double my) {
        return mx >= field_22760 && my >= field_22761 && mx < field_22760 + field_22758 && my < field_22761 + field_22759;
    }

    public boolean method_25402(double mx, double my, int button) {
        // No click sound plays here, unlike Minecraft.
        if (!field_22763 || !field_22764 || button != 0 || !isHit(mx, my)) return false;
        method_25348(mx, my);
        return true;
    }

    public void method_25348(double mx, double my) {
    }

    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    public boolean method_25406(double mx, double my, int button) {
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean method_25400(char chr, int modifiers) {
        return false;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    protected void method_37021(class_6382 builder) {
    }
}
