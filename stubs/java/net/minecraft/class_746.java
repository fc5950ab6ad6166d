package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's local player (class_746): chat lines go to the client's output. */
public class class_746 extends class_742 {
    public final class_634 field_3944;
    /** The last chat line shown that carries a click event. */
    public class_2558 lastClick;

    public class_746(class_638 world, GameProfile profile, class_634 networkHandler) {
        super(world, profile);
        this.field_3944 = networkHandler;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (message instanceof class_5250 m && m.clickEvent() != null) {
            lastClick = m.clickEvent();
        }
        class_310.method_1551().show("[chat] " + message.getString());
    }
}
