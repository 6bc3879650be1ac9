/*
 * Declares the room's building blocks and props, registers each block and its item under a
 * "harley_" prefix through two deferred registers, and records every item in TAB so the
 * creative-tab listener can add them to the building blocks tab. Blocks are built lazily by
 * suppliers, and static fields initialise in declaration order, so TAB has to exist before the
 * first block(...) call. Props take north-facing shapes that rotate() turns into four precomputed
 * variants, chosen by the FACING value when the outline or collision is asked for. Plush adds a
 * placement-time flag read from the block below, Table carries a boolean state, and the door is a
 * DoorBlock whose use and setOpen hooks leave its state alone.
 */
package com.lanvetix.wanderers.world.harley;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Blocks and block items of the Harley's Room set; model-backed props share the {@link Prop} base.
 */
@EventBusSubscriber(modid = "wanderers", bus = EventBusSubscriber.Bus.MOD)
public final class HarleyRoomBlocks {
    /**
     * Both registers use the "wanderers" namespace and hold entries as suppliers that are only
     * built when the registry events fire.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("wanderers");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("wanderers");
    /**
     * Items in the order they were registered, for the creative tab. It must be declared above
     * every block(...) field, because those initialisers add to it during static initialisation
     * and a later declaration would still be null then.
     */
    private static final List<Supplier<? extends Item>> TAB = new ArrayList<>();

    private HarleyRoomBlocks() {
    }

    /**
     * strength sets hardness and explosion resistance to the same value, e.g. 1.2 for every
     * plaster variant and 3 for the door.
     */
    private static BlockBehaviour.Properties props(MapColor colour, SoundType sound, float strength) {
        return BlockBehaviour.Properties.of().mapColor(colour).sound(sound).strength(strength);
    }

    /** Registers a block + its BlockItem and tags it for the creative tab. */
    private static <B extends Block> DeferredBlock<B> block(String name, Supplier<B> make) {
        // Block and item share one id, e.g. "plaster" becomes "harley_plaster". The item supplier
        // calls registered.get() only when items are built, by which time the block exists.
        DeferredBlock<B> registered = BLOCKS.register("harley_" + name, make);
        TAB.add(ITEMS.register("harley_" + name, () -> new BlockItem(registered.get(), new Item.Properties())));
        return registered;
    }

    public static final DeferredBlock<Block> PLASTER = block("plaster",
            () -> new Block(props(MapColor.COLOR_LIGHT_GREEN, SoundType.CALCITE, 1.2f)));
    public static final DeferredBlock<Block> PLASTER_PEELING = block("plaster_peeling",
            () -> new Block(props(MapColor.COLOR_LIGHT_GREEN, SoundType.CALCITE, 1.2f)));
    public static final DeferredBlock<Block> PLASTER_CRACKED = block("plaster_cracked",
            () -> new Block(props(MapColor.COLOR_LIGHT_GREEN, SoundType.CALCITE, 1.2f)));
    public static final DeferredBlock<Block> PLASTER_STAINED = block("plaster_stained",
            () -> new Block(props(MapColor.COLOR_LIGHT_GREEN, SoundType.CALCITE, 1.2f)));
    public static final DeferredBlock<Block> PLASTER_LOW = block("plaster_low",
            () -> new Block(props(MapColor.COLOR_GREEN, SoundType.CALCITE, 1.2f)));
    public static final DeferredBlock<Block> CEILING = block("ceiling",
            () -> new Block(props(MapColor.SAND, SoundType.CALCITE, 1.2f)));
    public static final DeferredBlock<Block> FLOORBOARDS = block("floorboards",
            () -> new Block(props(MapColor.COLOR_BROWN, SoundType.WOOD, 2f)));

    /**
     * The door bypasses block() because it needs a DoubleHighBlockItem, which places both halves;
     * register() puts that item in the tab list instead.
     */
    public static final DeferredBlock<HarleyDoorBlock> DOOR = BLOCKS.register("harley_door",
            () -> new HarleyDoorBlock(BlockSetType.DARK_OAK, props(MapColor.COLOR_BROWN, SoundType.WOOD, 3f).noOcclusion()));
    public static final Supplier<Item> DOOR_ITEM = register(ITEMS.register("harley_door",
            () -> new DoubleHighBlockItem(DOOR.get(), new Item.Properties())));

    /**
     * Adds an already registered item supplier to the tab list and returns it unchanged, so a
     * field can register and list in one expression.
     */
    private static Supplier<Item> register(Supplier<Item> item) {
        TAB.add(item);
        return item;
    }

    /**
     * The outline is the seat plus a backrest reaching 24 pixels, above one block, while collision
     * is only the seat box, so entities pass through the backrest.
     */
    public static final DeferredBlock<Prop> CHAIR = block("chair",
            () -> new Prop(props(MapColor.COLOR_BROWN, SoundType.WOOD, 2f).noOcclusion(),
                    Shapes.or(box(1, 0, 1, 15, 10, 15), box(2, 10, 12, 14, 24, 14)),
                    box(1, 0, 1, 15, 10, 15)));
    public static final DeferredBlock<Table> TABLE = block("table",
            () -> new Table(props(MapColor.COLOR_BROWN, SoundType.WOOD, 2f).noOcclusion()));
    /**
     * Plush passes one shape, used for both outline and collision.
     */
    public static final DeferredBlock<Plush> HYENA_PLUSH = block("hyena_plush",
            () -> new Plush(props(MapColor.COLOR_ORANGE, SoundType.WOOL, 0.4f).noOcclusion(),
                    box(5, 0, 0.5, 11, 12.5, 13.5)));
    public static final DeferredBlock<Plush> JESTER_PLUSH = block("jester_plush",
            () -> new Plush(props(MapColor.COLOR_RED, SoundType.WOOL, 0.4f).noOcclusion(),
                    box(2, 0, 2, 14, 14, 11.5)));
    /**
     * Thin plate against the south face (z 15.5 to 16) with no collision; Prop rotates it to the
     * facing chosen at placement.
     */
    public static final DeferredBlock<Prop> POSTER = block("poster",
            () -> new Prop(props(MapColor.COLOR_RED, SoundType.WOOL, 0.3f).noOcclusion().noCollission(),
                    box(0, 0, 15.5, 16, 16, 16), Shapes.empty()));
    /**
     * Anonymous Block with one fixed outline and light level 13 in every state; it has no FACING,
     * so its shape never rotates.
     */
    public static final DeferredBlock<Block> LAMP = block("lamp",
            () -> new Block(props(MapColor.METAL, SoundType.LANTERN, 0.6f).noOcclusion().noCollission()
                    .lightLevel(s -> 13)) {
                private static final VoxelShape SHAPE = box(2.5, 2.5, 2.5, 13.5, 16, 13.5);

                @Override
                protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                    return SHAPE;
                }
            });
    public static final DeferredBlock<Prop> CARDS = block("cards",
            () -> new Prop(props(MapColor.SNOW, SoundType.WOOL, 0.1f).noOcclusion().noCollission(),
                    box(0, 0, 0, 16, 0.5, 16), Shapes.empty()));
    public static final DeferredBlock<Prop> BAT_PROP = block("bat_prop",
            () -> new Prop(props(MapColor.WOOD, SoundType.WOOD, 0.8f).noOcclusion().noCollission(),
                    box(6, 0, 6, 10, 16, 16), Shapes.empty()));
    public static final DeferredBlock<Prop> CLOTH = block("cloth",
            () -> new Prop(props(MapColor.COLOR_RED, SoundType.WOOL, 0.1f).noOcclusion().noCollission(),
                    box(0, 0, 0, 16, 1, 16), Shapes.empty()));

    @SubscribeEvent
    static void tab(BuildCreativeModeTabContentsEvent event) {
        // Items are resolved with get() at event time, after registration, and added in the order
        // they were listed; other tabs get nothing.
        if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) TAB.forEach(item -> event.accept(item.get()));
    }

    /** Pixel-coordinate box helper. */
    private static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Block.box(x0, y0, z0, x1, y1, z1);
    }

    /** Rotates a north-facing shape to the given horizontal direction. */
    static VoxelShape rotate(VoxelShape north, Direction dir) {
        // Quarter turns from north: east 1, south 2, west 3. North, and any vertical direction,
        // fall to default and give 0 turns, returning the shape unchanged.
        int rotations = switch (dir) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        VoxelShape shape = north;
        for (int step = 0; step < rotations; step++) {
            // A one-element array lets the lambda accumulate the union, since captured locals must
            // be effectively final.
            VoxelShape[] out = {Shapes.empty()};
            // Each box maps (x, z) to (1 - z, x) in block units. Example: the poster plate x 0..1,
            // z 0.96875..1 becomes x 0..0.03125, z 0..1 after one turn, so for EAST it moves from
            // the south edge to the west edge.
            shape.forAllBoxes((x0, y0, z0, x1, y1, z1) ->
                    out[0] = Shapes.or(out[0], Shapes.box(1 - z1, y0, x0, 1 - z0, y1, x1)));
            shape = out[0];
        }
        return shape;
    }

    /** A horizontally facing prop with its own outline/collision shapes (rotated per facing). */
    public static class Prop extends HorizontalDirectionalBlock {
        /**
         * Indexed by get2DDataValue(). The constructor fills all four entries for both arrays, so
         * the lookups in getShape and getCollisionShape never hit null.
         */
        private final VoxelShape[] outline = new VoxelShape[4];
        private final VoxelShape[] collision = new VoxelShape[4];

        public Prop(BlockBehaviour.Properties props, VoxelShape outlineNorth, VoxelShape collisionNorth) {
            super(props);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                outline[dir.get2DDataValue()] = HarleyRoomBlocks.rotate(outlineNorth, dir);
                collision[dir.get2DDataValue()] = HarleyRoomBlocks.rotate(collisionNorth, dir);
            }
            // NORTH is only the default; getStateForPlacement sets the real facing.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            // The codec rebuilds a Prop with full-cube shapes, so the shapes passed to the
            // constructor are not carried through it.
            return simpleCodec(p -> new Prop(p, Shapes.block(), Shapes.block()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // Faces back toward the placing player: a player looking north places a south-facing
            // prop.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return outline[state.getValue(FACING).get2DDataValue()];
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return collision[state.getValue(FACING).get2DDataValue()];
        }
    }

    /** A {@link Prop} with a "raised" state, set when it is placed on a {@link Table}. */
    public static class Plush extends Prop {
        public static final BooleanProperty RAISED = BooleanProperty.create("raised");

        public Plush(BlockBehaviour.Properties props, VoxelShape north) {
            super(props, north, north);
            // super already registered a default with FACING north; this replaces it with one that
            // also fixes RAISED to false. createBlockStateDefinition runs inside the Block
            // constructor, so RAISED is already part of the state definition here.
            registerDefaultState(defaultBlockState().setValue(RAISED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, RAISED);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // RAISED is decided once, at placement, from the block directly below; only a Table
            // there gives true.
            BlockState below = ctx.getLevel().getBlockState(ctx.getClickedPos().below());
            return super.getStateForPlacement(ctx).setValue(RAISED, below.getBlock() instanceof Table);
        }
    }

    /** The 4-legged table, with a "mallet" state. */
    public static class Table extends Block {
        public static final BooleanProperty MALLET = BooleanProperty.create("mallet");
        /**
         * Top slab 12 to 14 pixels high on four 2 by 2 legs, 12 pixels tall; Table does not
         * override getCollisionShape, so the default collision follows this outline.
         */
        private static final VoxelShape SHAPE = Shapes.or(box(0, 12, 1, 16, 14, 15),
                box(1, 0, 2, 3, 12, 4), box(13, 0, 2, 15, 12, 4),
                box(1, 0, 12, 3, 12, 14), box(13, 0, 12, 15, 12, 14));

        public Table(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(stateDefinition.any().setValue(MALLET, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(MALLET);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }
    }

    /** Harley's Room door: using it or calling setOpen never changes its state. */
    public static class HarleyDoorBlock extends DoorBlock {
        public HarleyDoorBlock(BlockSetType type, BlockBehaviour.Properties props) {
            super(type, props);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Reports success without touching OPEN: the client gets SUCCESS, which swings the
            // hand, and the server gets CONSUME, so neither side toggles the door.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        public void setOpen(@Nullable Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        }
    }

    /**
     * Sets HORIZONTAL_FACING, the same property as the props' FACING; setValue throws if the state
     * lacks it, as Table and lamp states do.
     */
    static BlockState facing(BlockState state, Direction dir) {
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, dir);
    }
}
