// Stand-in for Minecraft's ShovelItem, written from the mod's calls.
package net.minecraft.world.item;

public class ShovelItem extends TieredItem {
    public ShovelItem(Tier tier, Properties properties) { super(tier, properties); }
}
