// Stand-in for Minecraft's DoubleHighBlockItem, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.context.BlockPlaceContext;

/** Places a two-block-tall block (a door): the lower half here, the block adds its upper half. */
public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Properties properties) { super(block, properties); }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        if (!context.getLevel().getBlockState(context.getClickedPos().above()).canBeReplaced()) return false;
        return super.placeBlock(context, state);
    }
}
