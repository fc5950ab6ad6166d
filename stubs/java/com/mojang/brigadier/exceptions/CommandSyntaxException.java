package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's syntax error: an unknown or incomplete command. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
