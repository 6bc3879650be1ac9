// Stand-in for net.minecraft.world.level.dimension.LevelStem, written from the mod's calls.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
