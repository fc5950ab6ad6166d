package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's item stack (class_1799): an item and its components. */
public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null);

    private final class_1792 item;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this.item = item;
    }

    public boolean method_7960() {
        // Only a missing item counts as empty here; Minecraft's stacks are also empty at count
        // zero or when the item is air.
        return item == null;
    }

    public boolean method_31574(class_1792 other) {
        return item != null && item == other;
    }

    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        return (T) components.get(type);
    }

    public <T> T method_57379(class_9331<T> type, T value) {
        return cast(components.put(type, value));
    }

    public <T> T method_57381(class_9331<T> type) {
        return cast(components.remove(type));
    }

    /** The custom name when set, otherwise the item's own name. */
    public class_2561 method_7964() {
        class_2561 custom = method_58694(class_9334.field_49631);
        return custom != null ? custom : class_2561.method_43470(item == null ? "Air" : item.name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}
