package com.lanvetix.wanderers.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Astrolabe's scope view.
 *
 * <p>While the player uses the Astrolabe in first person, the FOV narrows
 * and the spyglass frame closes in over the screen. The frame eases in
 * rather than snapping.
 */
@EventBusSubscriber(modid = Wanderers.MODID, value = Dist.CLIENT)
public final class AstrolabeScope {

    private static final ResourceLocation SCOPE =
            ResourceLocation.withDefaultNamespace("textures/misc/spyglass_scope.png");

    /** FOV multiplier while scoped — the world visually zooms this much. */
    private static final float ZOOM = 0.1F;
    /**
     * Frame scale from 0.5 to 1.125; it is reset to 0.5 whenever the scope closes so each opening
     * eases in again.
     */
    private static float scopeScale = 0.5F;

    private AstrolabeScope() {}

    /**
     * The view only applies in first person, so third-person use of the Astrolabe keeps normal FOV
     * and no frame.
     */
    private static boolean scoping(Player player) {
        return player != null
                && player.isUsingItem()
                && player.getUseItem().is(ModItems.ASTROLABE.get())
                && Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    @SubscribeEvent
    static void onComputeFov(ComputeFovModifierEvent event) {
        if (scoping(event.getPlayer())) {
            // Replaces the modifier outright rather than multiplying it, so sprint or speed
            // effects don't change the zoom.
            event.setNewFovModifier(ZOOM);
        }
    }

    @SubscribeEvent
    static void onRenderCameraOverlays(RenderGuiLayerEvent.Post event) {
        // This handler fires after every GUI layer; only the camera-overlay layer draws the frame,
        // once per frame.
        if (!VanillaGuiLayers.CAMERA_OVERLAYS.equals(event.getName())) return;

        if (!scoping(Minecraft.getInstance().player)) {
            scopeScale = 0.5F; // re-armed for the next open
            return;
        }
        // Ease the frame closed in.
        scopeScale = Mth.lerp(0.5F * event.getPartialTick().getGameTimeDeltaTicks(), scopeScale, 1.125F);
        render(event.getGuiGraphics(), scopeScale);
    }

    /** The classic spyglass frame: a centred hole, everything outside it black. */
    private static void render(GuiGraphics g, float scale) {
        float shortest = Math.min(g.guiWidth(), g.guiHeight());
        // The ratio is always at least 1, so the hole is the shorter screen side times scale; at
        // 1.125 on a 320x240 GUI it is 270x270, wider than the screen is tall.
        float factor = Math.min(g.guiWidth() / shortest, g.guiHeight() / shortest) * scale;
        int w = Mth.floor(shortest * factor);
        int h = Mth.floor(shortest * factor);
        int x = (g.guiWidth() - w) / 2;
        int y = (g.guiHeight() - h) / 2;
        int right = x + w;
        int bottom = y + h;

        RenderSystem.enableBlend();
        // Blending is enabled only around the texture so its transparent centre shows the world;
        // the fills below are opaque.
        g.blit(SCOPE, x, y, -90, 0.0F, 0.0F, w, h, w, h);
        RenderSystem.disableBlend();

        // Four black bars cover the screen outside the hole: below, above, then left and right of
        // it. When the hole overflows the screen, bars with negative size draw nothing.
        g.fill(RenderType.guiOverlay(), 0, bottom, g.guiWidth(), g.guiHeight(), -90, 0xFF000000);
        g.fill(RenderType.guiOverlay(), 0, 0, g.guiWidth(), y, -90, 0xFF000000);
        g.fill(RenderType.guiOverlay(), 0, y, x, bottom, -90, 0xFF000000);
        g.fill(RenderType.guiOverlay(), right, y, g.guiWidth(), bottom, -90, 0xFF000000);
    }
}
