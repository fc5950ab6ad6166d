package net.minecraft;

/**
 * Stand-in for Minecraft's text field (class_342): takes typed characters while visible, focused
 * and editable; backspace (259) deletes the last one.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private class_2561 placeholder;

    public class_342(class_327 renderer, int x, int y, int w, int h, class_2561 message) {
        super(x, y, w, h, message);
    }

    public void method_1880(int max) {
        maxLength = max;
    }

    public void method_47404(class_2561 value) {
        placeholder = value;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void method_1888(boolean value) {
        editable = value;
    }

    private boolean takesInput() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (!field_22764 || !isHit(mx, my)) return false;
        method_25365(true);
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!takesInput()) return false;
        // Any character is appended here, while Minecraft's text field takes only valid chat
        // characters.
        if (text.length() < maxLength) text += chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!takesInput() || keyCode != 259) return false;
        // The last character is always removed here; Minecraft's field deletes before the cursor,
        // and a whole word with Ctrl.
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_2561 shown = text.isEmpty() && placeholder != null ? placeholder : class_2561.method_43470(text);
        context.method_27535(class_310.method_1551().field_1772, shown, method_46426() + 4, method_46427() + 4, 0xFFFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
