// Stand-in for Minecraft's MaceItem, written from the mod's calls.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties properties) { super(properties); }
}
