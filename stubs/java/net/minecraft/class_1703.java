package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's open container (class_1703): its slots and the cursor stack. */
public class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    public class_1799 cursor = class_1799.field_8037;

    public class_1799 method_34255() {
        return cursor;
    }
}
