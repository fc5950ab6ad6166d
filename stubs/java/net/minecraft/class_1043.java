package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for Minecraft's texture backed by a native image (class_1043). */
public class class_1043 {
    public final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }
}
