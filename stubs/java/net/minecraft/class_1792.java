package net.minecraft;

/** Stand-in for Minecraft's item type (class_1792): only its display name. */
public class class_1792 {
    final String name;

    public class_1792(String name) {
        this.name = name;
    }
}
