// Stand-in for Mojang's brigadier RequiredArgumentBuilder, written from the mod's calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.ArgumentCommandNode;

/** Builds a named argument node. */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }
    public String getName() { return name; }
    public ArgumentType<T> getType() { return type; }

    @Override protected RequiredArgumentBuilder<S, T> getThis() { return this; }
    /**
     * Brigadier also passes suggestions, a redirect modifier and a fork flag here; this node gets
     * none.
     */
    @Override public ArgumentCommandNode<S, T> build() {
        return withChildren(new ArgumentCommandNode<>(name, type, getCommand(), getRequirement(), getRedirect()));
    }
}
