package com.lanvetix.wanderers.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The still water of the Plane of Euthymia. It is walked on, not swum in: a solid block whose
 * surface sits a little below its top, so whoever stands on it stands ankle-deep in the water.
 */
public class DreamWaterBlock extends Block {

    /** 14 of 16 pixels: the feet sink an eighth of a block below the drawn surface. */
    private static final VoxelShape SURFACE = Block.box(0, 0, 0, 16, 14, 16);

    public DreamWaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SURFACE;
    }
}
