// Stand-in for Minecraft's net.minecraft.world.level.block.VineBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Vines on any of the four sides and the top. */
public class VineBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP, NORTH = BlockStateProperties.NORTH,
            EAST = BlockStateProperties.EAST, SOUTH = BlockStateProperties.SOUTH, WEST = BlockStateProperties.WEST;

    public VineBlock(Properties properties) {
        // The outline stays the full cube and vines never spread, unlike Minecraft's thin per-face
        // shapes and random growth.
        super(properties.noCollission().replaceable());
        registerDefaultState(stateDefinition.any().setValue(UP, false).setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false));
    }

    public static BooleanProperty getPropertyForFace(Direction face) {
        return switch (face) {
            case UP -> UP; case NORTH -> NORTH; case SOUTH -> SOUTH; case EAST -> EAST; case WEST -> WEST;
            // DOWN throws here, whereas Minecraft's lookup returns null for it.
            default -> throw new IllegalArgumentException("No vine on " + face);
        };
    }

    @Override protected MapCodec<? extends VineBlock> codec() { return simpleCodec(VineBlock::new); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(UP, NORTH, EAST, SOUTH, WEST); }
}
