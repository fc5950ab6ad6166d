package net.minecraft;

/** Stand-in for Minecraft's biped model (class_572): two arms; setting angles resets them. */
public class class_572<T extends class_10034> {
    protected final class_630 rightArm = new class_630();
    protected final class_630 leftArm = new class_630();

    protected class_630 method_2808(class_1306 arm) {
        return arm == class_1306.field_6182 ? leftArm : rightArm;
    }

    public void method_17087(T state) {
        for (class_630 arm : new class_630[] {rightArm, leftArm}) {
            arm.field_3654 = 0f;
            arm.field_3675 = 0f;
            arm.field_3674 = 0f;
        }
    }
}
