// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JigsawStructure, written from the mod's data.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** "minecraft:jigsaw" with its start pool's one piece: the template stood on the ground at the start chunk's corner. */
public class JigsawStructure extends Structure {
    private final Predicate<Holder<Biome>> biomes;
    private final StructureTemplate start;

    public JigsawStructure(Predicate<Holder<Biome>> biomes, StructureTemplate start) { this.biomes = biomes; this.start = start; }

    @Override public boolean biomeFits(Holder<Biome> biome) { return biomes.test(biome); }
    @Override public StructureStart startAt(ChunkPos chunk, int groundY) {
        int x = chunk.getMinBlockX(), z = chunk.getMinBlockZ();
        BlockPos s = start.size();
        // Only the start template is placed, unrotated, at the chunk's minimum x and z;
        // Minecraft's jigsaw structures add further pieces from their pools and rotate them at
        // random.
        return new StructureStart(this, new BoundingBox(x, groundY, z, x + s.getX() - 1, groundY + s.getY() - 1, z + s.getZ() - 1));
    }
    @Override public void build(StructureStart at, ChunkAccess chunk) {
        BoundingBox box = at.getBoundingBox();
        ChunkPos cp = chunk.getPos();
        for (Map.Entry<BlockPos, BlockState> b : start.blocks()) {
            BlockPos p = b.getKey().offset(box.minX(), box.minY(), box.minZ());
            if (p.getX() >> 4 == cp.x && p.getZ() >> 4 == cp.z) chunk.setBlockState(p, b.getValue(), false);
        }
    }
}
