// Stand-in for net.minecraft.world.level.block.LightBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class LightBlock {
}
