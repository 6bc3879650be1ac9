// Stand-in for net.minecraft.world.item.PickaxeItem, written from the mod's calls.
package net.minecraft.world.item;

public class PickaxeItem {
}
