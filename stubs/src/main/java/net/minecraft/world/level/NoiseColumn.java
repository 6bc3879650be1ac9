// Stand-in for net.minecraft.world.level.NoiseColumn, written from the mod's calls.
package net.minecraft.world.level;

public class NoiseColumn {
}
