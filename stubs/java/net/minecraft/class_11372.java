package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's entity data write view (class_11372): nested boolean values. */
public class class_11372 {
    public final Map<String, Object> values = new HashMap<>();

    public class_11372 method_71461(String key) {
        return (class_11372) values.computeIfAbsent(key, k -> new class_11372());
    }

    public void method_71472(String key, boolean value) {
        values.put(key, value);
    }
}
