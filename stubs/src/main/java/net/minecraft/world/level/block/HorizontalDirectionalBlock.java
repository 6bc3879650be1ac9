// Stand-in for Minecraft's net.minecraft.world.level.block.HorizontalDirectionalBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Minecraft's turns FACING when rotated or mirrored; this stub does not.
 */
public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalDirectionalBlock(Properties properties) { super(properties); }

    @Override protected abstract MapCodec<? extends HorizontalDirectionalBlock> codec();
}
