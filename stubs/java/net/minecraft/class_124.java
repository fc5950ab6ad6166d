package net.minecraft;

/** Stand-in for Minecraft's chat formatting colours (class_124). */
public enum class_124 {
    field_1075, field_1076, field_1080, field_1061
}
