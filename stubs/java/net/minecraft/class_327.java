package net.minecraft;

/** Stand-in for Minecraft's text renderer (class_327): 6 px a character, 9 px a line. */
public class class_327 {
    public final int field_2000 = 9;

    public int method_27525(class_2561 text) {
        return text.getString().length() * 6;
    }
}
