// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.List;
import net.minecraft.tags.BlockTags;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The vanilla blocks the mod names (plus the flat world's ground and a bed). */
public final class Blocks {
    private static final Map<String, Block> IDS = new LinkedHashMap<>();
    private static final IntegerProperty FROSTED_AGE = IntegerProperty.create("age", 0, 3);
    /** Vanilla blocks by id ("minecraft:stone"), in creation order; the block registry takes them from here. */
    public static final Map<String, Block> BY_ID = Collections.unmodifiableMap(IDS);

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    /**
     * Water is a plain Block holding a fixed FluidState. In Minecraft, water is a LiquidBlock with
     * a level property.
     */
    public static final Block WATER = register("water", new Block(Properties.of().mapColor(MapColor.WATER).liquid(new FluidState(Fluids.WATER, true)).strength(100f, 100f).noLootTable()));
    public static final Block LAVA = register("lava", new Block(Properties.of().mapColor(MapColor.FIRE).liquid(new FluidState(Fluids.LAVA, true)).strength(100f, 100f).noLootTable().lightLevel(s -> 15)));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().noCollission().replaceable().noLootTable().strength(-1f, 3600000.8f)));
    public static final Block VINE = register("vine", new VineBlock(p(MapColor.PLANT, SoundType.GRASS, 0.2f, 0.2f)));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(BlockSetType.IRON, p(MapColor.METAL, SoundType.STONE, 5f, 5f).noOcclusion()));
    public static final Block RED_BED = register("red_bed", new BedBlock(p(MapColor.COLOR_RED, SoundType.WOOD, 0.2f, 0.2f).noOcclusion()));
    public static final Block STONE = register("stone", new Block(p(MapColor.STONE, SoundType.STONE, 1.5f, 6f)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(p(MapColor.GRASS, SoundType.GRASS, 0.6f, 0.6f)));
    /**
     * Dirt takes map colour WOOD here, where Minecraft's dirt uses DIRT.
     */
    public static final Block DIRT = register("dirt", new Block(p(MapColor.WOOD, SoundType.GRASS, 0.5f, 0.5f)));
    public static final Block BEDROCK = register("bedrock", new Block(p(MapColor.STONE, SoundType.STONE, -1f, 3600000f)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(p(MapColor.STONE, SoundType.STONE, 2f, 6f)));
    public static final Block ANDESITE = register("andesite", new Block(p(MapColor.STONE, SoundType.STONE, 1.5f, 6f)));
    public static final Block TUFF = register("tuff", new Block(p(MapColor.STONE, SoundType.STONE, 1.5f, 6f)));
    public static final Block DEEPSLATE = register("deepslate", new Block(p(MapColor.DEEPSLATE, SoundType.STONE, 3f, 6f)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(p(MapColor.DEEPSLATE, SoundType.STONE, 3.5f, 6f)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(p(MapColor.PLANT, SoundType.GRASS, 0.1f, 0.1f)));
    public static final Block BARRIER = register("barrier", new Block(p(MapColor.NONE, SoundType.STONE, -1f, 3600000f).noOcclusion().noLootTable()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(p(MapColor.ICE, SoundType.GLASS, 0.5f, 0.5f).friction(0.98f)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(p(MapColor.ICE, SoundType.GLASS, 2.8f, 2.8f).friction(0.989f)));
    /** Frosted ice ages on each scheduled tick and melts to water after the fourth. */
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(p(MapColor.ICE, SoundType.GLASS, 0.5f, 0.5f).friction(0.98f).noOcclusion()) {
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FROSTED_AGE); }
        // This ages on every scheduled tick without any light, chance or neighbour check.
        // Minecraft's frosted ice ages only when a random roll or a low neighbour count combines
        // with enough brightness, and it also prods nearby frosted ice.
        @Override protected void tick(BlockState s, ServerLevel level, BlockPos pos, RandomSource random) {
            int age = s.getValue(FROSTED_AGE);
            if (age < 3) {
                level.setBlock(pos, s.setValue(FROSTED_AGE, age + 1), Block.UPDATE_CLIENTS);
                level.scheduleTick(pos, this, 20 + random.nextInt(21));
            } else {
                level.setBlockAndUpdate(pos, WATER.defaultBlockState());
            }
        }
    });
    /**
     * Magma is a plain Block with no step override, so it never hurts entities that stand on it,
     * unlike Minecraft's magma block.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(p(MapColor.FIRE, SoundType.STONE, 0.5f, 0.5f).lightLevel(s -> 3)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(p(MapColor.SNOW, SoundType.GLASS, 0.3f, 0.3f).lightLevel(s -> 15)));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new Block(p(MapColor.ICE, SoundType.GLASS, 0.3f, 0.3f).noOcclusion()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(p(MapColor.WOOD, SoundType.WOOD, 1.5f, 1.5f)));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(p(MapColor.WOOD, SoundType.WOOD, 1.5f, 1.5f)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(p(MapColor.WOOD, SoundType.WOOD, 2.5f, 2.5f)));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(p(MapColor.WOOD, SoundType.WOOD, 2.5f, 2.5f)));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block(p(MapColor.WOOD, SoundType.WOOD, 2.5f, 2.5f)));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(p(MapColor.WOOD, SoundType.WOOD, 2.5f, 2.5f)));
    public static final Block LOOM = register("loom", new Block(p(MapColor.WOOD, SoundType.WOOD, 2.5f, 2.5f)));
    public static final Block LECTERN = register("lectern", new Block(p(MapColor.WOOD, SoundType.WOOD, 2.5f, 2.5f).noOcclusion()) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 14, 16); }
    });
    public static final Block COMPOSTER = register("composter", new Block(p(MapColor.WOOD, SoundType.WOOD, 0.6f, 0.6f).noOcclusion()));
    public static final Block FURNACE = register("furnace", new Block(p(MapColor.STONE, SoundType.STONE, 3.5f, 3.5f)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(p(MapColor.STONE, SoundType.STONE, 3.5f, 3.5f)));
    public static final Block SMOKER = register("smoker", new Block(p(MapColor.STONE, SoundType.STONE, 3.5f, 3.5f)));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(p(MapColor.COLOR_RED, SoundType.STONE, 5f, 1200f).noOcclusion().lightLevel(s -> 7)) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 12, 16); }
    });
    public static final Block BREWING_STAND = register("brewing_stand", new Block(p(MapColor.METAL, SoundType.STONE, 0.5f, 0.5f).noOcclusion().lightLevel(s -> 1)) {
        // The shape is only the central rod. Minecraft's brewing stand adds a 14×2×14 base around
        // it.
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(7, 0, 7, 9, 14, 9); }
    });
    public static final Block CAULDRON = register("cauldron", new Block(p(MapColor.STONE, SoundType.STONE, 2f, 2f).noOcclusion()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(p(MapColor.STONE, SoundType.STONE, 2f, 2f).noOcclusion()));
    public static final Block FLOWER_POT = register("flower_pot", new Block(p(MapColor.NONE, SoundType.STONE, 0f, 0f).noOcclusion()) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(5, 0, 5, 11, 6, 11); }
    });
    /**
     * The light level is 15 in every state, whereas Minecraft's campfire gives light only while
     * lit.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(p(MapColor.WOOD, SoundType.WOOD, 2f, 2f).noOcclusion().lightLevel(s -> 15)) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 7, 16); }
    });
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(p(MapColor.WOOD, SoundType.WOOD, 2f, 2f).noOcclusion().lightLevel(s -> 10)) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 7, 16); }
    });
    public static final Block CACTUS = register("cactus", new Block(p(MapColor.PLANT, SoundType.WOOL, 0.4f, 0.4f).noOcclusion()) {
        // Collision reuses this full-height shape. Minecraft's cactus collision stops one pixel
        // lower, and touching a cactus also damages entities.
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(1, 0, 1, 15, 16, 15); }
    });
    /**
     * Powder snow has no collision for any entity. Minecraft's powder snow collision depends on
     * the entity, for example whether it is falling or wears leather boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(p(MapColor.SNOW, SoundType.SAND, 0.25f, 0.25f).noCollission()));
    public static final Block BLACK_CARPET = register("black_carpet", new Block(p(MapColor.COLOR_BLACK, SoundType.WOOL, 0.1f, 0.1f).noOcclusion()) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 1, 16); }
    });
    public static final Block FIRE = register("fire", new Block(p(MapColor.FIRE, SoundType.WOOL, 0f, 0f).noCollission().replaceable().noLootTable().lightLevel(s -> 15)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(p(MapColor.PLANT, SoundType.GRASS, 0f, 0f).noCollission()));
    /**
     * The outline shape falls back to BlockBehaviour's full cube. Minecraft's flowers have a
     * small, offset shape.
     */
    public static final Block ALLIUM = register("allium", new Block(p(MapColor.PLANT, SoundType.GRASS, 0f, 0f).noCollission().noOcclusion()));
    public static final Block AZURE_BLUET = register("azure_bluet", new Block(p(MapColor.PLANT, SoundType.GRASS, 0f, 0f).noCollission().noOcclusion()));
    public static final Block BLUE_ORCHID = register("blue_orchid", new Block(p(MapColor.PLANT, SoundType.GRASS, 0f, 0f).noCollission().noOcclusion()));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new Block(p(MapColor.PLANT, SoundType.GRASS, 0f, 0f).noCollission().noOcclusion()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Block(p(MapColor.PLANT, SoundType.GRASS, 0f, 0f).noCollission().noOcclusion()));
    public static final Block WHITE_TULIP = register("white_tulip", new Block(p(MapColor.PLANT, SoundType.GRASS, 0f, 0f).noCollission().noOcclusion()));

    static {
        // Vanilla's own tag data for the blocks here (the host has no vanilla data pack); data packs may add more.
        TagKey.bind(BlockTags.FLOWERS, List.of("minecraft:allium", "minecraft:azure_bluet", "minecraft:blue_orchid",
                "minecraft:lily_of_the_valley", "minecraft:oxeye_daisy", "minecraft:white_tulip"), false);
        TagKey.bind(BlockTags.MINEABLE_WITH_PICKAXE, List.of("minecraft:stone", "minecraft:cobblestone", "minecraft:andesite",
                "minecraft:tuff", "minecraft:deepslate", "minecraft:cobbled_deepslate", "minecraft:packed_ice", "minecraft:blue_ice",
                "minecraft:magma_block", "minecraft:furnace", "minecraft:blast_furnace", "minecraft:smoker", "minecraft:cauldron",
                "minecraft:water_cauldron", "minecraft:brewing_stand", "minecraft:enchanting_table", "minecraft:iron_trapdoor"), false);
    }

    private Blocks() {}

    private static Properties p(MapColor color, SoundType sound, float destroy, float resistance) {
        return Properties.of().mapColor(color).sound(sound).strength(destroy, resistance);
    }
    private static Block register(String name, Block block) { IDS.put("minecraft:" + name, block); return block; }

    /** The registry id of a block (vanilla or registered by the mod), or null. */
    public static ResourceLocation idOf(Block block) {
        for (var e : IDS.entrySet()) if (e.getValue() == block) return ResourceLocation.parse(e.getKey());
        return BuiltInRegistries.BLOCK.getKey(block);
    }
    /** Tag membership from the tag data the loader bound. */
    public static boolean isInTag(Block block, TagKey<Block> tag) {
        ResourceLocation id = idOf(block);
        return id != null && tag.contains(id);
    }
}
