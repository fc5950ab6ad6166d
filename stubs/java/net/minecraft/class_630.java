package net.minecraft;

/** Stand-in for Minecraft's model part (class_630): pitch, yaw, roll. */
public class class_630 {
    public float field_3654;
    public float field_3675;
    public float field_3674;
}
