package net.minecraft;

/** Stand-in for Minecraft's entity render state (class_10034). */
public class class_10034 {
}
