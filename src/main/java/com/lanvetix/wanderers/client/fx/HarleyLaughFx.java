package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Floating "HA HA" words around a companion: each pops up at a spot around
 * where she stood when it was born, rises and fades out. Purely client-side,
 * driven by her tick count and the partial tick.
 *
 * <p>A WeakHashMap keeps the birth positions without retaining removed entities.
 */
public final class HarleyLaughFx {

    private static final int EVERY = 4;       // a new laugh every N ticks
    private static final float LIFE = 20f;    // ticks each symbol lives
    private static final double MAX_DISTANCE_SQR = 40 * 40;

    private HarleyLaughFx() {}

    // laugh words and their colours
    private static final String[] WORDS = {"HA", "HA!", "HAHA", "HA HA HA", "HA", "HAHAHA!", "HA HA"};
    private static final int[] COLOURS = {
        0xFF5AB4, 0xE8283C, 0xFFFFFF, 0x5AB4FF, 0xFF5AB4, 0xFFFFFF
    };
    private static final int OUTLINE = 0x140A12; // near-black so it outlines the bright fill

    /** Where each (entity, laugh-slot) was born, pruned as slots fall out of range. */
    private static final Map<CompanionEntity, Map<Integer, Vec3>> BORN = new WeakHashMap<>();

    public static void render(CompanionEntity entity, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffers, EntityRenderDispatcher dispatcher, Font font) {
        // Out of range nothing is drawn and BORN is not updated for her.
        if (dispatcher.distanceToSqr(entity) > MAX_DISTANCE_SQR) return;

        // her smooth interpolated position, so fixed world spots don't shimmer
        double ex = Mth.lerp(partialTick, entity.xo, entity.getX());
        double ey = Mth.lerp(partialTick, entity.yo, entity.getY());
        double ez = Mth.lerp(partialTick, entity.zo, entity.getZ());
        float now = entity.tickCount + partialTick;
        // Slot k appears at tick k*EVERY and span is 5. E.g. now 41.5: newest 10, slots 5..10, and
        // slot 5 at age 21.5 is already past LIFE.
        int newest = (int) Math.floor(now / EVERY);
        int span = (int) Math.ceil(LIFE / EVERY);

        Map<Integer, Vec3> born = BORN.computeIfAbsent(entity, e -> new HashMap<>());
        // Dropping slots outside the window keeps each map to a handful of entries; keys above
        // newest also go if her tick count falls back.
        born.keySet().removeIf(k -> k < newest - span || k > newest);

        for (int k = newest - span; k <= newest; k++) {
            float age = now - k * EVERY;           // ticks since this symbol appeared
            if (age < 0f || age >= LIFE) continue;

            Vec3 at = born.get(k);
            if (at == null) {
                // A slot first reached later than that, e.g. when she comes into range, stays
                // hidden instead of appearing mid-life.
                if (age > 2f) continue;            // only birth fresh ones on render
                at = new Vec3(ex, ey, ez);         // a fixed spot AROUND her, not welded
                born.put(k, at);                   // to her, so it rides out and drifts away
            }
            poseStack.pushPose();
            // Offset from her current smoothed position to the birth spot, so the word stays put
            // in the world while she moves.
            poseStack.translate(at.x - ex, at.y - ey, at.z - ez);
            draw(entity, k, age / LIFE, poseStack, buffers, dispatcher, font);
            poseStack.popPose();
        }
    }

    private static void draw(CompanionEntity entity, int slot, float t,
                             PoseStack poseStack, MultiBufferSource buffers,
                             EntityRenderDispatcher dispatcher, Font font) {
        // stable per-symbol variety from a scrambled id+slot hash
        long h = hash((long) entity.getId() * 31 + slot);
        // Each property reads different bits of h, so they vary independently; h is non-negative,
        // so every % result is too.
        String word = WORDS[(int) ((h >>> 3) % WORDS.length)];
        int colour = COLOURS[(int) ((h >>> 11) % COLOURS.length)];
        double angle = ((h >>> 17) % 360) * Mth.DEG_TO_RAD;
        double radius = 0.75 + ((h >>> 26) % 100) / 100.0 * 0.60;   // 0.75..1.35
        double height = 0.40 + ((h >>> 33) % 100) / 100.0 * 1.60;   // 0.40..2.00
        float tilt = ((h >>> 41) % 31) - 15f;                         // -15..15 deg
        float size = 0.022f + ((h >>> 47) % 100) / 100.0f * 0.014f;   // 0.022..0.036

        // burst-then-linger: pop past full size by 0.2, settle by 0.35, fade out over the last 30%
        float pop = t < 0.2f ? Mth.sin(t / 0.2f * Mth.HALF_PI) * 1.25f
                : t < 0.35f ? Mth.lerp((t - 0.2f) / 0.15f, 1.25f, 1.0f)
                : 1.0f - (t - 0.35f) * 0.25f;
        // Ramps in over the first 8%, holds until 70%, then falls linearly to 0.
        float alpha = t < 0.08f ? t / 0.08f : t < 0.7f ? 1.0f : 1.0f - (t - 0.7f) / 0.3f;
        int a = (int) (alpha * 255f);
        // Nearly transparent symbols are skipped.
        if (a < 8) return;

        poseStack.pushPose();
        poseStack.translate(Math.cos(angle) * radius, height + t * 0.6, Math.sin(angle) * radius);
        // billboard to camera, then tilt for that hand-drawn feel
        poseStack.mulPose(dispatcher.cameraOrientation());
        poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        float s = size * pop;
        poseStack.scale(s, -s, s);              // flip Y so text reads upright

        FormattedCharSequence text = Component.literal(word).getVisualOrderText();
        float x = -font.width(text) / 2f;
        // the fade alpha goes into both the fill and the outline colour
        font.drawInBatch8xOutline(text, x, -4f, (a << 24) | colour, (a << 24) | OUTLINE,
            poseStack.last().pose(), buffers, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    private static long hash(long x) {
        // The 64-bit finalizer mix of MurmurHash3; consecutive slots give unrelated outputs.
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= -4265268112993032983L;
        x ^= x >>> 33;
        // Clears the sign bit so the modulo indexing in draw never goes negative.
        return x & 0x7fff_ffff_ffff_ffffL;
    }
}
