// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock, written from the mod's calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** A DeferredHolder for a block; usable as an ItemLike (its item). */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceKey<Block> key) { super(key); }

    @Override
    public Item asItem() { return get().asItem(); }
}
