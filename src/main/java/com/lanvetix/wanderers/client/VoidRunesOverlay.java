package com.lanvetix.wanderers.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * A riddle that solves itself.
 *
 * <p>The runes are drawn in Minecraft's own {@code alt} font. The letters
 * shuffle, then the true glyphs settle one by one in random order until the
 * whole line is in place.</p>
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class VoidRunesOverlay {

    /** minecraft's own {@code alt} font. */
    private static final ResourceLocation RUNES =
        ResourceLocation.withDefaultNamespace("alt");

    /** purple text colour. */
    private static final int RGB = 0xB07CFF;

    private static final int FADE_IN = 5;
    private static final int FADE_OUT = 45;

    private static final float SCALE = 2.0F;

    /** how long the dissolve runs before the script is whole. */
    private static final int SCRAMBLE_TICKS = 44;
    /** ticks between reshuffles. */
    private static final int CHURN = 2;
    private static final char[] GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private static String runes = null;
    private static String shown = null;
    private static int[] settleAt = new int[0];
    private static int age;
    private static int total;

    private VoidRunesOverlay() {}

    /**
     * Raise a riddle from the void. {@code holdTicks} is the total time it
     * stays on screen, never less than 90 ticks.
     */
    public static void show(String text, int holdTicks) {
        runes = text;
        shown = text;
        age = 0;
        // The minimum is 44 ticks of dissolve plus 46 after it, so 90 ticks.
        total = Math.max(SCRAMBLE_TICKS + 46, holdTicks); // never vanish mid-riddle
        var rnd = new Random();
        int len = text.length();
        settleAt = new int[len];
        // spaces are settled from the start

        // Letters do not settle in reading order: the riddle assembles from
        // across the line at once.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == ' ') settleAt[i] = 0;
            else order.add(i);
        }
        Collections.shuffle(order, rnd);
        for (int n = 0; n < order.size(); n++) {
            // spread the settles evenly across the dissolve, then shake them
            // by a few ticks so the wave does not look mechanical
            int when = (int) (((n + 1.0) / order.size()) * SCRAMBLE_TICKS * 0.78);
            // nextInt(6) adds 0 to 5 ticks, so every letter has settled by tick 39, before the
            // churn stops at 44.
            settleAt[order.get(n)] = when + rnd.nextInt(6);
        }

        // first scramble, before the first tick ever draws
        churn(rnd);
    }

    /**
     * One reshuffle of the dissolve: settled letters and spaces stay, the
     * rest are replaced by random letters.
     */
    private static void churn(Random rnd) {
        if (runes == null) return;
        var sb = new StringBuilder(runes.length());
        for (int i = 0; i < runes.length(); i++) {
            char c = runes.charAt(i);
            // Here the index runs over runes, which has the same length as settleAt because show
            // fills both from the same text.
            if (c == ' ' || age >= settleAt[i]) sb.append(c);
            else sb.append(GLYPHS[rnd.nextInt(GLYPHS.length)]);
        }
        shown = sb.toString();
    }

    /** Drop the riddle. */
    public static void clear() {
        // Only runes is cleared; the tick and render handlers both return early on null, so the
        // stale shown value is never drawn.
        runes = null;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        if (runes == null) return;
        // The age is raised before the check, so the riddle is dropped after exactly total ticks.
        if (++age >= total) {
            runes = null;
            shown = null;
            return;
        }
        // The churn stops at SCRAMBLE_TICKS; after that, shown keeps the last reshuffle, in which
        // every letter has settled.
        if (age <= SCRAMBLE_TICKS && age % CHURN == 0) {
            churn(new Random());
        }
    }

    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        if (runes == null) return;
        int alpha = alpha();
        // Near-transparent frames are skipped, because an alpha this low can be read as fully
        // opaque once it is shifted into the top byte.
        if (alpha <= 4) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        GuiGraphics g = event.getGuiGraphics();

        var text = Component.literal(shown == null ? runes : shown)
            .withStyle(s -> s.withFont(RUNES));
        int tw = font.width(text);

        g.pose().pushPose();
        // Translating before scaling keeps the text centred at 42 percent of the screen height,
        // while the x offset is given in the scaled units.
        g.pose().translate(g.guiWidth() / 2.0F, g.guiHeight() * 0.42F, 0);
        g.pose().scale(SCALE, SCALE, 1);
        g.drawString(font, text, -tw / 2, 0, alpha << 24 | RGB, true);
        g.pose().popPose();
    }

    private static int alpha() {
        if (age < FADE_IN) return (int) (255f * age / (float) FADE_IN);
        int fadeStart = total - FADE_OUT;
        // With total 90, the fade starts at tick 45; at age 60 the alpha is 255 * 30 / 45 = 170.
        if (age > fadeStart) return (int) (255f * (total - age) / (float) FADE_OUT);
        return 255;
    }
}
