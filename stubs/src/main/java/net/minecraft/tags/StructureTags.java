// Stand-in for Minecraft's StructureTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Vanilla structure tags the mod checks; members come from the data loader (TagKey.bind). */
public final class StructureTags {
    private StructureTags() {}

    public static final TagKey<Structure> VILLAGE = create("village");

    private static TagKey<Structure> create(String name) { return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name)); }
}
