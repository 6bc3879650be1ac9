// Stand-in for net.minecraft.world.item.CrossbowItem, written from the mod's calls.
package net.minecraft.world.item;

public class CrossbowItem {
}
