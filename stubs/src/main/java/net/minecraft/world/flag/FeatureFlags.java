// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags, written from the mod's calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of("vanilla");

    private FeatureFlags() {}
}
