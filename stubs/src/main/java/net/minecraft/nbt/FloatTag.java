// Stand-in for net.minecraft.nbt.FloatTag, written from the mod's calls.
package net.minecraft.nbt;

public class FloatTag {
}
