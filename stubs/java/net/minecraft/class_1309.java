package net.minecraft;

/** Stand-in for Minecraft's living entity (class_1309): hands and main arm. */
public class class_1309 extends class_1297 {
    public class_1306 mainArm = class_1306.field_6183;

    public class_1799 method_6047() {
        return class_1799.field_8037;
    }

    public class_1799 method_6079() {
        return class_1799.field_8037;
    }

    public class_1306 method_6068() {
        return mainArm;
    }
}
