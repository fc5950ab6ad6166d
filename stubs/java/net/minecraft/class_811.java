package net.minecraft;

/** Stand-in for Minecraft's item display context (class_811): fixed, right hand, left hand. */
public enum class_811 {
    field_4319, field_4320, field_4323
}
