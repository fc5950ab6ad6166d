package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's other (remote) player entity (class_745). */
public class class_745 extends class_742 {
    public class_745(class_638 world, GameProfile profile) {
        super(world, profile);
    }
}
