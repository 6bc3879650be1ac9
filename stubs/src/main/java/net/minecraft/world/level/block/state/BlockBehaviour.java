// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour, written from the mod's calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What every block does by default; blocks override the protected hooks. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) { this.properties = properties; this.hasCollision = properties.hasCollision; }

    public Properties properties() { return properties; }
    public boolean hasCollision() { return hasCollision; }
    public float getFriction() { return properties.friction; }

    protected abstract MapCodec<? extends Block> codec();

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Air and fluid states get an empty shape here. Minecraft gets that from the AirBlock and
        // LiquidBlock overrides, and its base method always returns a full cube.
        return state.isAir() || !state.getFluidState().isEmpty() ? Shapes.empty() : Shapes.block();
    }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }
    /** A scheduled tick (ServerLevel.scheduleTick) reached this block. */
    protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {}
    protected RenderShape getRenderShape(BlockState state) { return state.isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    /**
     * The fluid comes from Properties.liquid here. Minecraft's base returns the empty fluid, and
     * its liquid() only flags the block.
     */
    protected FluidState getFluidState(BlockState state) { return properties.fluid; }
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Builder of a block's settings. */
    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public SoundType soundType = SoundType.STONE;
        public float destroyTime, explosionResistance, friction = 0.6f;
        public boolean hasCollision = true, canOcclude = true, isAir, replaceable, noLootTable;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public FluidState fluid = FluidState.EMPTY;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties friction(float f) { friction = f; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        /**
         * Here air() also turns off collision and loot and marks the block replaceable.
         * Minecraft's air() sets only the air flag, and its air block asks for the rest itself.
         */
        public Properties air() { isAir = true; return noCollission().noLootTable().replaceable(); }
        public Properties liquid(FluidState f) { fluid = f; return noCollission().replaceable(); }
    }
}
