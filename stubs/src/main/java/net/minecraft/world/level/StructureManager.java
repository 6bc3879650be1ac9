// Stand-in for Minecraft's net.minecraft.world.level.StructureManager, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure lookups by position; the stand-in generates no structures, so every lookup is empty. */
public class StructureManager {
    public StructureStart getStructureAt(BlockPos pos, Structure structure) { return StructureStart.INVALID_START; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return StructureStart.INVALID_START; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return StructureStart.INVALID_START; }
}
