// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet, written from the mod's calls.
package net.minecraft.world.flag;

import java.util.Set;

/** A set of enabled experimental features (by name). */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) { this.flags = flags; }

    public static FeatureFlagSet of() { return EMPTY; }
    public static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.of(flags)); }
    public boolean contains(String flag) { return flags.contains(flag); }
    public boolean isSubsetOf(FeatureFlagSet other) { return other.flags.containsAll(flags); }
}
