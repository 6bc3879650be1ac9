// Stand-in for net.minecraft.world.item.BucketItem, written from the mod's calls.
package net.minecraft.world.item;

public class BucketItem {
}
