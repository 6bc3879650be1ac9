// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
