package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Minecraft client (class_310): the player, world, open screen, use key, task
 * queue, server connection, textures and item rendering. What a player would see (chat lines,
 * screen changes, what the game server receives, URLs opened) goes to standard output and to
 * {@link #shown}.
 */
public class class_310 {
    public static final int GUI_WIDTH = 960;
    public static final int GUI_HEIGHT = 540;
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final List<String> shown = new CopyOnWriteArrayList<>();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textureManager = new class_1060();
    private final class_918 itemRenderer = new class_918();
    private final class_4599 buffers = new class_4599();
    private final class_10442 itemModels = new class_10442();
    private class_634 networkHandler;
    private class_642 serverEntry;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Joins a game server at the address: a world, the local player and the connection. */
    public void join(String address, com.mojang.authlib.GameProfile profile) {
        networkHandler = new class_634();
        serverEntry = new class_642(address);
        field_1687 = new class_638();
        field_1724 = new class_746(field_1687, profile, networkHandler);
        field_1687.method_18456().add(field_1724);
    }

    public void show(String line) {
        shown.add(line);
        System.out.println(line);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the client thread does at the start of a tick. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        show("[screen] " + (screen == null ? "ninguna" : screen.getClass().getSimpleName()));
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }

    public class_4599 method_22940() {
        return buffers;
    }

    public class_10442 method_65386() {
        return itemModels;
    }
}
