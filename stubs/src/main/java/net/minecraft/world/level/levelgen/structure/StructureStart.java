// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
