// Stand-in for Minecraft's net.minecraft.world.level.StructureManager, written from the mod's calls.
package net.minecraft.world.level;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.jetbrains.annotations.Nullable;

/** Structure lookups by position: a start recorded in the chunk at pos whose box holds pos (starts fit in their chunk). */
public class StructureManager {
    @Nullable private final Level level;

    public StructureManager() { this(null); }
    public StructureManager(@Nullable Level level) { this.level = level; }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) { return at(pos, s -> s == structure); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return at(pos, s -> s == structure); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        Registry<Structure> reg = Registry.of(Registries.STRUCTURE);
        return at(pos, s -> reg.isIn(s, tag));
    }

    /**
     * Minecraft follows structure references from surrounding chunks and tests piece boxes; this
     * stub reads only starts stored in the chunk at pos and tests each start's whole box.
     */
    private StructureStart at(BlockPos pos, Predicate<Structure> which) {
        if (level == null) return StructureStart.INVALID_START;
        for (Map.Entry<Structure, StructureStart> e : level.getChunk(pos).getAllStarts().entrySet())
            if (which.test(e.getKey()) && e.getValue().isValid() && e.getValue().getBoundingBox().isInside(pos)) return e.getValue();
        return StructureStart.INVALID_START;
    }
}
