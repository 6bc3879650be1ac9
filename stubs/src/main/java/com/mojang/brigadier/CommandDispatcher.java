// Stand-in for Mojang's brigadier CommandDispatcher, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a line into literal and argument nodes and runs the command found. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }


    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** True when the line's first word names a registered command. */
    public boolean hasCommand(String input) {
        int sp = input.indexOf(' ');
        return root.getChild(sp < 0 ? input : input.substring(0, sp)) != null;
    }

    /** Parses the whole line and runs the deepest node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader r = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        Command<S> cmd = parseChildren(root, r, source, args);
        // The context carries only the source, the input and the argument values, while
        // Brigadier's also records the matched nodes, ranges and child contexts.
        return cmd.run(new CommandContext<>(source, input, args));
    }

    private Command<S> parseChildren(CommandNode<S> node, StringReader r, S source, Map<String, Object> args) throws CommandSyntaxException {
        // Follows a redirect into the target's children with the same source, whereas Brigadier
        // can also change or fork the source through a redirect modifier, which this stub has no
        // way to express.
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        // a literal matching the next word is the only candidate; otherwise the argument nodes
        String word = r.getRemaining();
        int sp = word.indexOf(' ');
        if (sp >= 0) word = word.substring(0, sp);
        List<CommandNode<S>> tries = new ArrayList<>();
        CommandNode<S> lit = from.getChild(word);
        if (lit instanceof LiteralCommandNode<S>) tries.add(lit);
        else for (CommandNode<S> c : from.getChildren()) if (!(c instanceof LiteralCommandNode<S>)) tries.add(c);
        CommandSyntaxException last = null;
        int start = r.getCursor();
        for (CommandNode<S> child : tries) {
            if (!child.canUse(source)) continue;
            Map<String, Object> copy = new HashMap<>(args);
            try {
                child.parse(r, copy);
                if (r.canRead() && r.peek() != ' ') throw r.error("Expected whitespace to end one argument, but found trailing data");
                Command<S> found;
                if (!r.canRead()) {
                    found = child.getCommand();
                    if (found == null) throw r.error("Unknown or incomplete command");
                } else {
                    r.skip();
                    found = parseChildren(child, r, source, copy);
                }
                args.putAll(copy);
                return found;
            } catch (CommandSyntaxException e) {
                if (last == null || e.getCursor() >= last.getCursor()) last = e;
                r.setCursor(start);
            }
        }
        throw last != null ? last : r.error("Unknown or incomplete command");
    }
}
