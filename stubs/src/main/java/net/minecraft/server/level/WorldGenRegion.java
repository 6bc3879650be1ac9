// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The area a generation step works on: the level and the chunk being made. */
public class WorldGenRegion {
    private final Level level;
    private final ChunkAccess center;

    public WorldGenRegion(Level level, ChunkAccess center) { this.level = level; this.center = center; }

    public Level getLevel() { return level; }
    public ChunkAccess getCenter() { return center; }
}
