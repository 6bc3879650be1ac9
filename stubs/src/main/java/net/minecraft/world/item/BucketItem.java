// Stand-in for Minecraft's BucketItem, written from the mod's calls.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }
}
