// Stand-in for net.minecraft.world.item.MaceItem, written from the mod's calls.
package net.minecraft.world.item;

public class MaceItem {
}
