package net.minecraft;

/** Stand-in for Minecraft's arm side (class_1306): left, right. */
public enum class_1306 {
    field_6182, field_6183
}
