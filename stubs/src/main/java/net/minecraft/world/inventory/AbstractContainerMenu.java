// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu, written from the mod's calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
