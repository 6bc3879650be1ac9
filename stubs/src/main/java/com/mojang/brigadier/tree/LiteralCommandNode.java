// Stand-in for Mojang's brigadier LiteralCommandNode, written from the mod's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

/** A fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }

    @Override public void parse(StringReader r, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = r.getCursor();
        int end = start + literal.length();
        if (r.getString().startsWith(literal, start) && (end == r.getString().length() || r.getString().charAt(end) == ' ')) {
            r.setCursor(end);
            return;
        }
        // Brigadier throws "Expected literal <name>" here, while this stub reuses the dispatcher's
        // generic message.
        throw r.error("Unknown or incomplete command");
    }
}
