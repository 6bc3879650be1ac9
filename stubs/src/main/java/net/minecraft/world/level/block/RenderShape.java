// Stand-in for net.minecraft.world.level.block.RenderShape, written from the mod's calls.
package net.minecraft.world.level.block;

public class RenderShape {
}
