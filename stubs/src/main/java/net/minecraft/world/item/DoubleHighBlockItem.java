// Stand-in for net.minecraft.world.item.DoubleHighBlockItem, written from the mod's calls.
package net.minecraft.world.item;

public class DoubleHighBlockItem {
}
