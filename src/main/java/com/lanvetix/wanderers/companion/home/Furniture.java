package com.lanvetix.wanderers.companion.home;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a companion is willing to sit.
 *
 * Deliberately not as broad as "anything with a collision face": tables,
 * workbenches and the like are excluded by name.
 */
public final class Furniture {

    /**
     * Blocks tagged as seats, whatever their name.
     */
    public static final TagKey<Block> SITTABLE = TagKey.create(Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("wanderers", "sittable"));

    /** Names that read as "furniture you can sit in" when they have no tag. */
    private static final String[] SEAT_WORDS =
        {"chair", "stool", "bench", "sofa", "couch", "seat", "armchair"};

    /** ...and names that read that way and are not. */
    private static final String[] NOT_A_SEAT =
        {"workbench", "crafting", "potion", "alchemy", "anvil", "table"};

    public static final double SEAT_BASELINE = 0.5;

    private Furniture() {}
    // The name test is worked out once per block and cached.
    private static final Map<Block, Boolean>
        BY_NAME = new ConcurrentHashMap<>();

    public static boolean isSeat(BlockState state) {
        if (state.isAir()) return false;
        // The tag is checked before the name, so a tagged block counts even if its name holds an
        // excluded word.
        if (state.is(SITTABLE)) return true;
        // Name results are cached per block type, since registry names do not change while
        // running; the concurrent map allows calls from more than one thread.
        return BY_NAME.computeIfAbsent(state.getBlock(), Furniture::namedLikeASeat);
    }

    private static boolean namedLikeASeat(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK
            .getKey(block);
        if (id == null) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        // Exclusions are checked first, so "workbench" is refused even though it contains "bench".
        for (String not : NOT_A_SEAT) if (path.contains(not)) return false;
        for (String word : SEAT_WORDS) if (path.contains(word)) return true;
        return false;
    }

    /**
     * How far to lift a companion sitting on this block: how far the seat
     * height rises above {@link #SEAT_BASELINE}, never negative.
     */
    public static double lift(BlockState state, BlockGetter level, BlockPos pos) {
        // Example: a full-height shape is capped at 0.9, giving a lift of 0.4; a slab at 0.5 or an
        // empty shape at 0.45 gives 0.
        return Math.max(0, seatHeight(state, level, pos) - SEAT_BASELINE);
    }

    /**
     * The top of the block's collision shape, capped at 0.9. An empty shape,
     * or one that cannot be read, counts as 0.45.
     */
    public static double seatHeight(BlockState state, BlockGetter level, BlockPos pos) {
        try {
            VoxelShape shape = state.getCollisionShape(level, pos);
            return shape.isEmpty() ? 0.45D
                : Math.min(0.9D, shape.max(Direction.Axis.Y));
        } catch (RuntimeException e) {
            return 0.45D;
        }
    }
}
