// Stand-in for net.minecraft.nbt.StringTag, written from the mod's calls.
package net.minecraft.nbt;

public class StringTag {
}
