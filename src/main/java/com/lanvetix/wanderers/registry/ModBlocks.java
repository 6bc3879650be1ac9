/*
 * Declares the mod's blocks on a deferred block register and gives two of them block items on
 * ModItems.ITEMS. Suppliers run only when NeoForge processes the registries, which is why the item
 * suppliers can call MOON_BLOCK.get() and DREAM_WATER.get(): blocks are registered before items.
 * Euthymia blocks build their properties through euthymia(), which makes them unbreakable and drop
 * nothing, and euthymiaBlock() prefixes the registry name with "euthymia_".
 */
package com.lanvetix.wanderers.registry;

import com.lanvetix.wanderers.block.DreamWaterBlock;
import com.lanvetix.wanderers.block.RakedStoneBlock;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {

    /**
     * Entries take effect only once this register is attached to the mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("wanderers");

    // ---- voidscape ----

    public static final DeferredBlock<Block> MOON_BLOCK = BLOCKS.register("moon_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(1.2F, 6.0F)
                    .sound(SoundType.CALCITE)));

    /**
     * Resolved during item registration, after blocks exist, so MOON_BLOCK.get() returns the
     * registered block.
     */
    public static final Supplier<Item> MOON_BLOCK_ITEM = ModItems.ITEMS.register("moon_block",
            () -> new BlockItem(MOON_BLOCK.get(), new Item.Properties()));

    // ---- euthymia ----

    /** Unbreakable dream water with no loot table. */
    public static final DeferredBlock<Block> DREAM_WATER = BLOCKS.register("dream_water",
            () -> new DreamWaterBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WATER)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.WET_GRASS)
                    .noOcclusion()
                    .noLootTable()));

    /**
     * A placeable item for a block that cannot be broken and yields no loot.
     */
    public static final Supplier<Item> DREAM_WATER_ITEM = ModItems.ITEMS.register("dream_water",
            () -> new BlockItem(DREAM_WATER.get(), new Item.Properties()));

    /** Shared settings for Euthymia's blocks: unbreakable, no drops. */
    private static BlockBehaviour.Properties euthymia(MapColor colour, SoundType sound) {
        // Hardness -1 makes the block unbreakable, and resistance 3,600,000 withstands any
        // explosion; each call returns new Properties, so chaining noCollission() or noOcclusion()
        // onto one block leaves the others unchanged.
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(-1.0F, 3_600_000.0F)
                .sound(sound)
                .noLootTable();
    }

    /**
     * The name is prefixed, so "kerb" registers as "euthymia_kerb".
     */
    private static DeferredBlock<Block> euthymiaBlock(String name, MapColor colour, SoundType sound) {
        return BLOCKS.register("euthymia_" + name,
                () -> new Block(euthymia(colour, sound)));
    }

    /**
     * Uses RakedStoneBlock with the shared Euthymia properties and a stone sound.
     */
    public static final DeferredBlock<Block> EUTHYMIA_RAKED_STONE = BLOCKS.register("euthymia_raked_stone",
            () -> new RakedStoneBlock(euthymia(MapColor.COLOR_PURPLE, SoundType.STONE)));

    /**
     * Same class as the raked stone, differing only in its sand sound.
     */
    public static final DeferredBlock<Block> EUTHYMIA_RIPPLE_SAND = BLOCKS.register("euthymia_ripple_sand",
            () -> new RakedStoneBlock(euthymia(MapColor.COLOR_PURPLE, SoundType.SAND)));

    /** The gate's anchor - no collision, no occlusion. */
    public static final DeferredBlock<Block> EUTHYMIA_GATE_ANCHOR = BLOCKS.register("euthymia_gate_anchor",
            () -> new Block(euthymia(MapColor.NONE, SoundType.WOOD).noCollission().noOcclusion()));

    /**
     * A plain Block built through the helper, unlike the RakedStoneBlock entries above.
     */
    public static final DeferredBlock<Block> EUTHYMIA_KERB =
            euthymiaBlock("kerb", MapColor.COLOR_PURPLE, SoundType.STONE);

    public static final DeferredBlock<Block> EUTHYMIA_SAND =
            euthymiaBlock("sand", MapColor.COLOR_BLACK, SoundType.SAND);

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModBlocks() {}
}
