// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem, written from the mod's calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/** A DeferredHolder for an item; usable as an ItemLike. */
public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceKey<Item> key) { super(key); }

    @Override
    public Item asItem() { return get(); }
}
