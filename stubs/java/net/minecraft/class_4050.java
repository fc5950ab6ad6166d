package net.minecraft;

/** Stand-in for Minecraft's entity pose (class_4050). */
public enum class_4050 {
    field_18076, field_18077
}
