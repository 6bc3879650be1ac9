// Stand-in for net.minecraft.world.item.context.BlockPlaceContext, written from the mod's calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
