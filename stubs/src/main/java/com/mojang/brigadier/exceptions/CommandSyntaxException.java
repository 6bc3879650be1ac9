// Stand-in for Mojang's brigadier CommandSyntaxException, written from the mod's calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that could not be parsed or run; getMessage shows the line up to the error. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) { this(message, null, -1); }
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException simple(String msg) { return new CommandSyntaxException(() -> msg); }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override public String getMessage() {
        String m = message.getString();
        if (input == null || cursor < 0) return m;
        int c = Math.min(input.length(), cursor);
        return m + " at position " + c + ": " + (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }
}
