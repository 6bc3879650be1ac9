// Stand-in for net.minecraft.world.item.Items, written from the mod's calls.
package net.minecraft.world.item;

public class Items {
}
