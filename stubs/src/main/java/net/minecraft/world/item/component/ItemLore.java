// Stand-in for net.minecraft.world.item.component.ItemLore, written from the mod's calls.
package net.minecraft.world.item.component;

public class ItemLore {
}
