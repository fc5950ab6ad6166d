package net.minecraft;

/** Stand-in for Minecraft's narration builder (class_6382). */
public interface class_6382 {
}
