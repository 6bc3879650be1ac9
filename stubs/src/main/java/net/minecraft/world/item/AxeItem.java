// Stand-in for net.minecraft.world.item.AxeItem, written from the mod's calls.
package net.minecraft.world.item;

public class AxeItem {
}
