package net.minecraft;

/** Stand-in for Minecraft's data component types (class_9334): custom name and item model. */
public final class class_9334 {
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name");
    public static final class_9331<class_2960> field_54199 = new class_9331<>("item_model");

    private class_9334() {
    }
}
