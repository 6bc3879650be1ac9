// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

/** A kind of structure, registered from data (worldgen/structure); StructureSet places its starts. */
public abstract class Structure {
    /** Whether a start may be placed in this biome (the structure's "biomes"). */
    public abstract boolean biomeFits(Holder<Biome> biome);
    /** The start at this chunk, its ground (first air above the surface) at groundY. */
    public abstract StructureStart startAt(ChunkPos chunk, int groundY);
    /** Writes the start's blocks that lie in the chunk. */
    public abstract void build(StructureStart start, ChunkAccess chunk);
}
