// Stand-in for Minecraft's ClickType, written from the mod's calls (how a slot was clicked).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
