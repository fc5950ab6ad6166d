package com.mojang.brigadier.arguments;

/** Stand-in for brigadier's argument type: parses the words left on the line. */
public interface ArgumentType<T> {
    /** Takes the value from the remaining words; returns how many words it used. */
    int parse(String[] words, int from, java.util.Map<String, Object> into, String name);
}
