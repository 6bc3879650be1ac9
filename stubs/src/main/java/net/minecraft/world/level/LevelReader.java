// Stand-in for net.minecraft.world.level.LevelReader, written from the mod's calls.
package net.minecraft.world.level;

public class LevelReader {
}
