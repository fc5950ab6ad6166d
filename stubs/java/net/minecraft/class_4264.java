package net.minecraft;

/** Stand-in for Minecraft's pressable widget (class_4264): a hit click presses it. */
public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int w, int h, class_2561 message) {
        super(x, y, w, h, message);
    }

    public abstract void method_25306();

    @Override
    public void method_25348(double mx, double my) {
        method_25306();
    }
}
