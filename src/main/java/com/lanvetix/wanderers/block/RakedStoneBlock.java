/*
 * Defines a stone block whose single integer state property, TILE, picks one of 81 tile variants;
 * every new block starts at tile 0.
 */
package com.lanvetix.wanderers.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A raked-stone tile block; TILE (0-80) selects which tile variant is shown. */
public class RakedStoneBlock extends Block {
    /**
     * Bounds are inclusive, giving 81 states; setting a value outside 0 to 80 throws.
     */
    public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 80);

    public RakedStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // TILE exists in stateDefinition because the Block constructor has already called
        // createBlockStateDefinition.
        registerDefaultState(stateDefinition.any().setValue(TILE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TILE);
    }
}
