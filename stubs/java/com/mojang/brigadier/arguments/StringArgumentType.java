package com.mojang.brigadier.arguments;

import java.util.Map;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for brigadier's string argument: the greedy kind takes the rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int parse(String[] words, int from, Map<String, Object> into, String name) {
        // Rejoins words with single spaces, while brigadier's greedy string keeps the remaining
        // text verbatim.
        into.put(name, String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length)));
        return words.length - from;
    }
}
