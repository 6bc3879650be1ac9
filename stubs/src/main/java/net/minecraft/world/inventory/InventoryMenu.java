// Stand-in for net.minecraft.world.inventory.InventoryMenu, written from the mod's calls.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
