// Stand-in for net.minecraft.world.flag.FeatureFlagSet, written from the mod's calls.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
