// Stand-in for Minecraft's HoeItem, written from the mod's calls.
package net.minecraft.world.item;

public class HoeItem extends TieredItem {
    public HoeItem(Tier tier, Properties properties) { super(tier, properties); }
}
