package com.mojang.brigadier.builder;

import java.util.Map;

/** Stand-in for brigadier's literal node builder: one fixed word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /**
     * Brigadier's builder lacks a match method; this stub matches one exact word.
     */
    @Override
    public int match(String[] words, int from, Map<String, Object> arguments) {
        return literal.equals(words[from]) ? 1 : 0;
    }
}
