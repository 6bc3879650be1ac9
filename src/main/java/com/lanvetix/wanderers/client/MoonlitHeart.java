package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * While a singing companion is near you, your absorption hearts are drawn
 * again over the vanilla health layer with a violet tint. Purely visual and
 * client-side.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class MoonlitHeart {
    private MoonlitHeart() {}

    /** Tint applied to the absorption hearts while she sings. */
    private static final float R = 0.78f, G = 0.66f, B = 0.95f;

    /** Hearing range for her serenade, in blocks. */
    private static final double EARSHOT = 24.0;

    private static boolean hers = false;
    private static long lastLook = Long.MIN_VALUE;
    private static Level lastLevel;
    /** Minimum gap between companion scans, in game ticks. */
    private static final int LOOK_EVERY = 10;

    private static final ResourceLocation FULL =
            ResourceLocation.withDefaultNamespace("hud/heart/absorbing_full");
    private static final ResourceLocation HALF =
            ResourceLocation.withDefaultNamespace("hud/heart/absorbing_half");
    private static final ResourceLocation HARDCORE_FULL =
            ResourceLocation.withDefaultNamespace("hud/heart/absorbing_hardcore_full");
    private static final ResourceLocation HARDCORE_HALF =
            ResourceLocation.withDefaultNamespace("hud/heart/absorbing_hardcore_half");

    @SubscribeEvent
    static void onRenderHealth(RenderGuiLayerEvent.Post event) {
        if (!VanillaGuiLayers.PLAYER_HEALTH.equals(event.getName())) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || player.isSpectator()) return;

        int absorb = Mth.ceil(player.getAbsorptionAmount());
        if (absorb <= 0) {
            // Clearing here makes the next absorption gain scan again from scratch.
            hers = false;
            return;
        }

        // Re-scan when the level changes, and otherwise at most every
        // LOOK_EVERY ticks until a singing companion has been found.
        if (player.level() != lastLevel) {
            lastLevel = player.level();
            hers = false;
            // MIN_VALUE marks "never scanned", so the next frame scans at once whatever the new
            // level's game time is.
            lastLook = Long.MIN_VALUE;
        }
        long now = player.level().getGameTime();
        // Once a singer is found, no further scans run until absorption drops to zero or the level
        // changes.
        if (!hers && (lastLook == Long.MIN_VALUE || now - lastLook >= LOOK_EVERY)) {
            lastLook = now;
            hers = singingNearby(player);
        }
        if (!hers) return;
        int health = Mth.ceil(player.getHealth());
        // Nothing is tinted at four or fewer combined health points.
        if (health + absorb <= 4) return;

        draw(event.getGuiGraphics(), player, health, absorb);
    }

    private static boolean singingNearby(LocalPlayer player) {
        if (player.level() == null) return false;
        for (CompanionEntity c : player.level().getEntitiesOfClass(
                CompanionEntity.class, player.getBoundingBox().inflate(EARSHOT))) {
            if (c.isSinging()) return true;
        }
        return false;
    }

    /** The vanilla absorption hearts, redrawn in the same slots and wrapping with the tint. */
    private static void draw(GuiGraphics g, LocalPlayer player, int health, int absorb) {
        // Health is used as well in case current health exceeds the attribute value, so hearts
        // still line up.
        float max = Math.max((float) player.getAttributeValue(Attributes.MAX_HEALTH), health);
        // Rows of ten hearts over health plus absorption: max 20 and absorb 20 give 40 / 2 / 10 =
        // 2 rows.
        int rows = Mth.ceil((max + absorb) / 2.0F / 10.0F);
        // Rows squeeze closer as they are added, but never below 3px apart: 2 rows give 10px, 12
        // rows give 0, clamped to 3.
        int rowHeight = Math.max(10 - (rows - 2), 3);
        // Health row position as vanilla lays it out: 39px up from the bottom.
        int left = g.guiWidth() / 2 - 91;
        int top = g.guiHeight() - 39;
        int healthHearts = Mth.ceil(max / 2.0);
        int shieldHearts = Mth.ceil(absorb / 2.0);
        boolean hardcore = player.level().getLevelData().isHardcore();

        g.setColor(R, G, B, 1.0F);
        // Walks from the last slot back to the first absorption slot, so earlier hearts are drawn
        // over later ones where rows overlap.
        for (int slot = healthHearts + shieldHearts - 1; slot >= healthHearts; slot--) {
            // Slot n's first absorption half-point index: with 10 health hearts, slot 12 starts at
            // 24 - 20 = 4, so it is drawn only while absorb exceeds 4.
            int filled = slot * 2 - healthHearts * 2; // absorption half-points before this slot
            if (filled >= absorb) continue;
            int x = left + slot % 10 * 8;
            int y = top - slot / 10 * rowHeight;
            // With an odd total such as absorb = 5, only the slot whose first half-point is 4
            // shows a half sprite.
            boolean half = filled + 1 == absorb;
            g.blitSprite(half ? (hardcore ? HARDCORE_HALF : HALF)
                    : (hardcore ? HARDCORE_FULL : FULL), x, y, 9, 9);
        }
        // Resets the tint so later layers are not drawn violet.
        g.setColor(1f, 1f, 1f, 1f);
    }
}
