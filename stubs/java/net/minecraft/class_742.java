package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's client-side player (class_742): profile, inventory and open container. */
public class class_742 extends class_1309 {
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();
    public class_1703 field_7512 = new class_1703();

    public class_742(class_638 world, GameProfile profile) {
        this.uuid = profile.getId();
        this.name = profile.getName();
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    /** The selected hotbar slot (0). */
    @Override
    public class_1799 method_6047() {
        // Always slot 0 here, while Minecraft follows the selected hotbar slot.
        return inventory.method_5438(0);
    }

    /** The offhand slot (40). */
    @Override
    public class_1799 method_6079() {
        return inventory.method_5438(40);
    }

    public void method_7353(class_2561 message, boolean overlay) {
    }
}
