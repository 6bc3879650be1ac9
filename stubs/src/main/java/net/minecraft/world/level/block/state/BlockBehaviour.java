// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour, written from the mod's calls.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
}
