// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers, written from the mod's calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/** Names of the vanilla HUD layers (the console's HUD fires layer events under these names). */
public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS = ResourceLocation.withDefaultNamespace("camera_overlays");
    public static final ResourceLocation PLAYER_HEALTH = ResourceLocation.withDefaultNamespace("player_health");

    private VanillaGuiLayers() {}
}
