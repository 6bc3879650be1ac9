// Stand-in for net.minecraft.world.item.ShovelItem, written from the mod's calls.
package net.minecraft.world.item;

public class ShovelItem {
}
