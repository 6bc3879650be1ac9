// Stand-in for net.minecraft.world.level.LevelHeightAccessor, written from the mod's calls.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
