// Stand-in for net.minecraft.world.item.ItemDisplayContext, written from the mod's calls.
package net.minecraft.world.item;

public class ItemDisplayContext {
}
