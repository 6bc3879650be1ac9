// Stand-in for Mojang's brigadier StringReader, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line, used by argument types to read their values. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int c) { cursor = c; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }
    private static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-' || peek() == 'e' || peek() == 'E')) cursor++;
        return string.substring(start, cursor);
    }
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw error(n.isEmpty() ? "Expected integer" : "Invalid integer '" + n + "'"); }
    }
    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        try { return Float.parseFloat(n); } catch (NumberFormatException e) { cursor = start; throw error(n.isEmpty() ? "Expected float" : "Invalid float '" + n + "'"); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = start; throw error(n.isEmpty() ? "Expected double" : "Invalid double '" + n + "'"); }
    }

    /** An error that shows where in the line it happened. */
    public CommandSyntaxException error(String msg) { return new CommandSyntaxException(() -> msg, string, cursor); }
}
