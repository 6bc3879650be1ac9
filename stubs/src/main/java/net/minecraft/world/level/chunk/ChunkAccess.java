// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.*;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * A 16-wide column of block states in 16-high sections. A section never written reads as the chunk's
 * base (stone below the flat ground, or air for generated dimensions).
 */
public abstract class ChunkAccess extends AttachmentHolder implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heightAccessor;
    private final IntFunction<BlockState> base;
    private final BlockState[][] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Set<BlockPos> emitters = new HashSet<>();
    /** Blocks that carry a block entity (of the stand-in's blocks, only beds do). */
    private final Set<BlockPos> blockEntities = new HashSet<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, IntFunction<BlockState> base) {
        this.chunkPos = pos; this.heightAccessor = heightAccessor; this.base = base;
        this.sections = new BlockState[(heightAccessor.getHeight() + 15) >> 4][];
    }

    public ChunkPos getPos() { return chunkPos; }
    @Override public int getHeight() { return heightAccessor.getHeight(); }
    @Override public int getMinBuildHeight() { return heightAccessor.getMinBuildHeight(); }

    @Override public BlockState getBlockState(BlockPos pos) { return get(pos.getX() & 15, pos.getY(), pos.getZ() & 15); }
    BlockState get(int lx, int y, int lz) {
        int i = y - getMinBuildHeight();
        if (i < 0 || i >= getHeight()) return base.apply(y);
        BlockState[] s = sections[i >> 4];
        return s == null ? base.apply(y) : s[(i & 15) << 8 | lz << 4 | lx];
    }
    /** Sets a state (x and z taken within the chunk); returns the previous state, or null if nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int lx = pos.getX() & 15, lz = pos.getZ() & 15, y = pos.getY();
        int i = y - getMinBuildHeight();
        if (i < 0 || i >= getHeight()) return null;
        BlockState[] s = sections[i >> 4];
        if (s == null) {
            s = sections[i >> 4] = new BlockState[4096];
            int y0 = ((i >> 4) << 4) + getMinBuildHeight();
            for (int k = 0; k < 4096; k++) s[k] = base.apply(y0 + (k >> 8));
        }
        int k = (i & 15) << 8 | lz << 4 | lx;
        BlockState old = s[k];
        if (old == state) return null;
        s[k] = state;
        BlockPos world = new BlockPos(chunkPos.getMinBlockX() + lx, y, chunkPos.getMinBlockZ() + lz);
        if (state.getLightEmission() > 0) emitters.add(world); else emitters.remove(world);
        if (holdsEntity(state)) blockEntities.add(world); else blockEntities.remove(world);
        unsaved = true;
        return old;
    }
    /** Replaces a whole section (index from the bottom) with saved states. */
    public void setSection(int index, BlockState[] states) {
        if (index < 0 || index >= sections.length || states.length != 4096) return;
        sections[index] = states.clone();
        int y0 = (index << 4) + getMinBuildHeight();
        emitters.removeIf(p -> p.getY() >= y0 && p.getY() < y0 + 16);
        blockEntities.removeIf(p -> p.getY() >= y0 && p.getY() < y0 + 16);
        for (int k = 0; k < 4096; k++) {
            BlockPos at = new BlockPos(chunkPos.getMinBlockX() + (k & 15), y0 + (k >> 8), chunkPos.getMinBlockZ() + (k >> 4 & 15));
            if (states[k].getLightEmission() > 0) emitters.add(at);
            if (holdsEntity(states[k])) blockEntities.add(at);
        }
        unsaved = true;
    }
    /** Highest y in the column (local x, z) whose state counts for the heightmap type, or minY - 1. */
    public int getHeight(Heightmap.Types type, int lx, int lz) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) if (type.isOpaque().test(get(lx, y, lz))) return y;
        return getMinBuildHeight() - 1;
    }
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }
    /** Positions in this chunk whose block carries a block entity. */
    public Set<BlockPos> getBlockEntitiesPos() { return blockEntities; }
    private static boolean holdsEntity(BlockState state) { return state.getBlock() instanceof net.minecraft.world.level.block.BedBlock; }
    private final Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> starts = new HashMap<>();
    /** Structures starting in this chunk (StructureSet.placeStarts records them). */
    public Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() { return starts; }
    public void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure s, net.minecraft.world.level.levelgen.structure.StructureStart start) { starts.put(s, start); }
    /** Positions of light-emitting blocks written into this chunk. */
    public Set<BlockPos> emitters() { return emitters; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    public boolean isUnsaved() { return unsaved; }
    /** Sections that were written (index from the bottom), for saving. */
    public BlockState[][] sections() { return sections; }
}
