// Stand-in for net.minecraft.nbt.Tag, written from the mod's calls.
package net.minecraft.nbt;

public class Tag {
}
