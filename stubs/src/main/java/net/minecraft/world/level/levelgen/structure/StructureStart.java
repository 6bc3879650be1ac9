// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import org.jetbrains.annotations.Nullable;

/** A placed structure with its bounds; INVALID_START when there is none. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, null);
    @Nullable private final Structure structure;
    @Nullable private final BoundingBox box;

    public StructureStart(@Nullable Structure structure, @Nullable BoundingBox box) { this.structure = structure; this.box = box; }

    public boolean isValid() { return structure != null && box != null; }
    public BoundingBox getBoundingBox() {
        if (box == null) throw new IllegalStateException("Invalid structure start has no bounds");
        return box;
    }
}
