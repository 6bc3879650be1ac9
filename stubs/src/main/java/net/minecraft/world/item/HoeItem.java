// Stand-in for net.minecraft.world.item.HoeItem, written from the mod's calls.
package net.minecraft.world.item;

public class HoeItem {
}
