package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's entity (class_1297): id, uuid, name, position, yaw, pose and age. */
public class class_1297 {
    private static int nextId = 1;

    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    protected String name = "";
    public int field_6012;
    public boolean invisible;
    public class_243 pos = new class_243(0, 0, 0);
    private float yaw;
    private float pitch;
    private class_4050 pose = class_4050.field_18076;

    public int method_5628() {
        return id;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public boolean method_5767() {
        return invisible;
    }

    /**
     * Ignores delta and returns the current position, whereas Minecraft's entity interpolates from
     * its previous position by it.
     */
    public class_243 method_30950(float delta) {
        return pos;
    }

    public float method_17682() {
        return 1.8f;
    }

    public float method_5705(float delta) {
        return yaw;
    }

    public void method_36456(float value) {
        yaw = value;
    }

    public void method_36457(float value) {
        pitch = value;
    }

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 value) {
        pose = value;
    }

    public void method_5773() {
        field_6012++;
    }

    protected void method_5652(class_11372 view) {
        view.method_71472("invisible", invisible);
    }
}
