// Stand-in for net.minecraft.core.BlockPos, written from the mod's calls.
package net.minecraft.core;

public class BlockPos {
}
