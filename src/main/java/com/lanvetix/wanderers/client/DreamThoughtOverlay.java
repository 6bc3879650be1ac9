package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.world.DreamGate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Inner monologue: a translucent line that appears on its own in a lower part of
 * the screen, with no UI box behind it, and dissolves after a few seconds. The line
 * is given a text shadow so it reads clearly over any background.
 *
 * Besides the display, this is where the player is frozen in the dream: while
 * frozen, movement input is cut to "stop".
 *
 * Only one line is on screen at a time: each new line replaces the previous one.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class DreamThoughtOverlay {

    /** Fade in and fade out periods (ticks). At 20 ticks/second. */
    private static final int FADE_IN = 12;
    private static final int FADE_OUT = 30;

    /** Line color (RGB), a pale ivory-lavender tone. */
    private static final int RGB = 0x00EDE6FF;

    private static String thought = null;
    private static int age;
    private static int total;
    private static boolean frozen;

    private DreamThoughtOverlay() {}

    /** Shows an inner monologue line. holdTicks = how long it stays on screen (excluding fades). */
    public static void show(String text, int holdTicks) {
        // A new line restarts the fade-in from zero even if the previous line was still fully
        // shown.
        thought = text;
        age = 0;
        // A negative hold counts as 0; a hold of 40 gives 12 + 40 + 30 = 82 ticks on screen.
        total = FADE_IN + Math.max(0, holdTicks) + FADE_OUT;
    }

    /** Sets whether the player's movement input is frozen. */
    public static void setFrozen(boolean value) {
        frozen = value;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Don't keep player input frozen outside the dream dimension.
        if (frozen && (mc.level == null || !DreamGate.DREAM.equals(mc.level.dimension()))) {
            frozen = false;
        }
        if (thought == null) return;
        age++;
        // With no line shown the counter stops, so age and total keep their last values until the
        // next show.
        if (age >= total) thought = null;
    }

    /** Movement input (WASD / jump / sneak) is directly cut to "stop" while frozen. */
    @SubscribeEvent
    static void onInput(MovementInputUpdateEvent event) {
        // Runs after the input is read each tick, so clearing both the impulses and the key flags
        // stops movement, jumping and sneaking.
        if (!frozen) return;
        Input in = event.getInput();
        in.leftImpulse = 0;
        in.forwardImpulse = 0;
        in.right = false;
        in.left = false;
        in.down = false;
        in.up = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        if (thought == null) return;

        int alpha = alpha();
        // Near-zero alpha is skipped; very low alpha values can render as fully opaque text
        // instead of faint text.
        if (alpha <= 4) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();

        Component text = Component.literal(thought);
        int tw = font.width(text);
        int x = (w - tw) / 2;
        int y = (int) (h * 0.62f); // a little below the middle of the screen

        // drawString with dropShadow=true automatically applies the standard Minecraft text shadow.
        int color = (alpha << 24) | RGB;
        g.drawString(font, text, x, y, color, true);
    }

    /** Alpha of a frame = fade in, hold, fade out. */
    private static int alpha() {
        if (age < FADE_IN) {
            // Rises from 0 at age 0 to about 233 at age 11; age 12 reaches the hold at 255.
            return (int) (255f * age / FADE_IN);
        }
        int fadeStart = total - FADE_OUT;
        if (age > fadeStart) {
            // Falls linearly over the last FADE_OUT ticks: with total 82, age 67 gives 255 × 15 /
            // 30 = 127.
            return (int) (255f * (total - age) / FADE_OUT);
        }
        return 255;
    }

}
