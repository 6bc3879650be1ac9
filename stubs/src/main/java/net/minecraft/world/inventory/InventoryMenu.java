// Stand-in for Minecraft's InventoryMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

/** Only the block atlas id the mod's renderers bind. */
public class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
}
