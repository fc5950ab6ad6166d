package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's dispatcher: registered command trees and running a typed line. */
public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** True when a registered command starts with the line's first word. */
    public boolean handles(String line) {
        String first = line.trim().split("\\s+")[0];
        return roots.stream().anyMatch(r -> r.getLiteral().equals(first));
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        // Splitting on whitespace loses the original spacing, which brigadier's string reader
        // keeps for the rest of the line.
        String[] words = line.trim().split("\\s+");
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        int at = 0;
        while (at < words.length) {
            ArgumentBuilder<S, ?> next = null;
            int used = 0;
            for (ArgumentBuilder<S, ?> option : options) {
                used = option.match(words, at, arguments);
                if (used > 0) {
                    next = option;
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Comando desconocido: " + line);
            node = next;
            at += used;
            options = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Comando incompleto: " + line);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
