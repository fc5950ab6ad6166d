package net.minecraft;

/** Stand-in for Minecraft's player abilities (class_1656). */
public class class_1656 {
}
