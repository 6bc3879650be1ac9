// Stand-in for Minecraft's ItemLike, written from the mod's calls (what an ItemStack is made from).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
