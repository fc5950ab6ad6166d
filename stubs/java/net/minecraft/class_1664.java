package net.minecraft;

/** Stand-in for Minecraft's player model part (class_1664). */
public enum class_1664 {
    field_7559
}
