// Stand-in for net.minecraft.world.item.Item, written from the mod's calls.
package net.minecraft.world.item;

public class Item {
}
