// Stand-in for net.minecraft.nbt.DoubleTag, written from the mod's calls.
package net.minecraft.nbt;

public class DoubleTag {
}
