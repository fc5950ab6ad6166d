package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;

/** Stand-in for brigadier's argument node builder: a named, typed value. */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    /**
     * Brigadier parses from a StringReader; here the type gets split words.
     */
    @Override
    public int match(String[] words, int from, Map<String, Object> arguments) {
        return type.parse(words, from, arguments, name);
    }
}
