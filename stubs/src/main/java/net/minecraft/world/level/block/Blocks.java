// Stand-in for net.minecraft.world.level.block.Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

public class Blocks {
}
