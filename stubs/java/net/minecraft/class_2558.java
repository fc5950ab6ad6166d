package net.minecraft;

/** Stand-in for Minecraft's click event (class_2558); only the run-command kind is used. */
public interface class_2558 {
    record class_10609(String command) implements class_2558 {
    }
}
