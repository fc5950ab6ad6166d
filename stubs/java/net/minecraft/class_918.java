package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's item renderer (class_918): it keeps the stacks it is asked to draw. */
public class class_918 {
    public final List<class_1799> drawn = new ArrayList<>();

    public void method_23178(class_1799 stack, class_811 context, int light, int overlay, class_4587 matrices,
            class_4597 vertexConsumers, class_638 world, int seed) {
        drawn.add(stack);
    }
}
