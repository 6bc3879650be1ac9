// Stand-in for Minecraft's net.minecraft.server.network.Filterable, written from the mod's calls.
package net.minecraft.server.network;

import java.util.Optional;

/** A text with an optional chat-filtered version. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }

    public T get(boolean filtering) { return filtering ? filtered.orElse(raw) : raw; }
}
