// Stand-in for net.minecraft.nbt.TagParser, written from the mod's calls.
package net.minecraft.nbt;

public class TagParser {
}
