package net.minecraft;

/** Stand-in for Minecraft's player render state (class_10055): id, main arm and pose flags. */
public class class_10055 extends class_10034 {
    public int field_53528;
    public class_1306 field_55303 = class_1306.field_6183;
    public boolean field_53334;
    public boolean field_53410;
    public boolean field_53413;
}
