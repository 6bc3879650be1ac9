// Stand-in for Mojang's brigadier RootCommandNode, written from the mod's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

/** The root of a dispatcher's tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true, null); }
    @Override public String getName() { return ""; }
    @Override public void parse(StringReader r, Map<String, Object> arguments) {}
}
