// Stand-in for net.minecraft.tags.StructureTags, written from the mod's calls.
package net.minecraft.tags;

public class StructureTags {
}
