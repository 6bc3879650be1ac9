package com.lanvetix.wanderers.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Full-screen black fade overlay for the dream's transitions, drawn over the HUD.
 * {@link #trigger(int)} sets where the overlay's opacity should go and how fast; each
 * client tick moves it one step toward that target.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class DreamFade {

    /** Opacity the soft fade (mode 0) rests at. */
    private static final float SOFT_TARGET = 0.55f;

    /**
     * Current overlay opacity, from 0 (clear) to 1 (black). target is where it is heading and step
     * is the change per tick.
     */
    private static float alpha;
    private static float target;
    private static float step;

    /** Ticks for the soft fade to reach {@link #SOFT_TARGET}. */
    private static final float SOFT_TICKS = 40;
    /** Ticks for a fade from full black to clear. */
    private static final float CLEAR_TICKS = 36;
    /** Ticks for the slow fade from full black to clear (mode 3). */
    private static final float CLEAR_SLOW_TICKS = 95;

    private DreamFade() {}

    /**
     * @param mode 0: fade up to a partial curtain; 1: snap to full black and hold it;
     *   3: snap to black, then fade out slowly; anything else: fade out.
     */
    public static void trigger(int mode) {
        switch (mode) {
            case 0 -> {
                target = SOFT_TARGET;
                step = SOFT_TARGET / SOFT_TICKS;
            }
            case 1 -> {
                // step is left as it was because alpha already equals target, so no movement
                // happens until the next trigger.
                alpha = 1.0f;   // snap to black and hold it
                target = 1.0f;
            }
            case 3 -> {
                alpha = 1.0f;
                target = 0.0f;
                // A full fade from 1 to 0 takes 95 ticks, about 4.75 s.
                step = 1.0f / CLEAR_SLOW_TICKS;
            }
            default -> {
                target = 0.0f;
                // From full black this takes 36 ticks. From the soft 0.55 curtain it takes about
                // 20 ticks.
                step = 1.0f / CLEAR_TICKS;
            }
        }
    }

    /** Clears the overlay when leaving the world. */
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        alpha = 0.0f;
        target = 0.0f;
        step = 0.0f;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        // Exact equality is reliable because each move is clamped to the target with min or max.
        if (alpha == target) return;
        alpha = alpha < target ? Math.min(target, alpha + step) : Math.max(target, alpha - step);
    }

    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        // Almost-clear values are skipped rather than drawing a fill with zero alpha.
        if (alpha <= 0.001f) return;
        GuiGraphics g = event.getGuiGraphics();
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        // The alpha byte is shifted into the high bits with RGB 0, so alpha 0.55 gives a = 140,
        // which is 0x8C000000.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), a << 24); // black
    }
}
