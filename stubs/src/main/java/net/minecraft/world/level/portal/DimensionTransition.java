// Stand-in for net.minecraft.world.level.portal.DimensionTransition, written from the mod's calls.
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
