package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvetix.wanderers.client.WanderersSettings;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.LateFx;
import com.lanvetix.wanderers.companion.CompanionColors;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/// Draws a companion's current speech as a bubble floating above its head.
public final class SpeechBubble {

    /// Fade-in then fade-out ramps, in ticks - the line's total lifetime comes from
    /// CompanionEntity.bubbleTicks.
    private static final float FADE_IN_TICKS = 3f;
    /**
     * The bubble reaches full alpha 3 ticks after the line starts and begins fading 14 ticks
     * before the line's lifetime ends.
     */
    private static final float FADE_OUT_TICKS = 14f;

    /// Beyond this squared distance no bubble is drawn.
    private static final double MAX_DISTANCE_SQR = 24 * 24;

    private SpeechBubble() {}

    /// Draws the companion's held speech line, tinted with its profile color.
    public static void render(CompanionEntity entity, PoseStack poseStack, MultiBufferSource buffers,
                              int packedLight, EntityRenderDispatcher dispatcher, Font font, float partialTick) {
        String text = entity.getSpeech();
        // An empty string means the companion is not speaking.
        if (text.isEmpty()) return;
        /// No bubble while a cinema scene is playing this companion.
        if (CinemaPlayer.playing(entity)) return;
        float bubbleAlpha = alpha(entity, text, partialTick);
        int tint = CompanionColors.of(ResourceLocation.parse(entity.getProfileId()));
        draw(entity, text, bubbleAlpha, tint, poseStack, buffers, packedLight, dispatcher, font);
    }

    /// A bubble for a ForeignSpeech line, faded by the line's own age instead of the held-line
    /// formula.
    public static void renderForeign(Entity entity, ForeignSpeech.Line line, PoseStack poseStack,
                                     MultiBufferSource buffers, int packedLight, EntityRenderDispatcher dispatcher,
                                     Font font, float partialTick, long now) {
        float age = line.age(now, partialTick);
        // Same ramps as the held line, but measured from the line's own age and tick count.
        float in = Mth.clamp(age / FADE_IN_TICKS, 0f, 1f);
        float out = Mth.clamp((line.ticks() - age) / FADE_OUT_TICKS, 0f, 1f);
        draw(entity, line.text(), Math.min(in, out), line.tint(), poseStack, buffers, packedLight, dispatcher, font);
    }

    private static void draw(Entity entity, String text, float alpha, int tint, PoseStack poseStack,
                             MultiBufferSource buffers, int packedLight, EntityRenderDispatcher dispatcher, Font font) {
        if (!WanderersSettings.speechBubbles()) return;
        if (dispatcher.distanceToSqr(entity) > MAX_DISTANCE_SQR) return;

        int textAlpha = (int) (alpha * 255f);
        // Below about 5% alpha the bubble is skipped entirely rather than drawn nearly invisible.
        if (textAlpha < 12) return;

        int maxWidth = 130;
        List<FormattedCharSequence> lines = font.split(Component.literal(text), maxWidth);
        if (lines.isEmpty()) return;

        /// Two passes like nametags: a faint see-through ghost, then solid text on top.
        int hidden = (Math.max(4, (int) (alpha * 33f)) << 24) | 0xFFFFFF;
        int visible = (Math.max(4, textAlpha) << 24) | 0xFFFFFF;
        /// Dark panel tinted with the speaker's color.
        int background = backgroundColor(tint, alpha);

        if (LateFx.deferring()) buffers = LateFx.source(false);
        poseStack.pushPose();
        /// Above the head, with lines stacking upwards from there.
        poseStack.translate(0, entity.getBbHeight() + 0.75, 0);
        poseStack.mulPose(dispatcher.cameraOrientation());
        // The negative Y flips text upright, because font y grows downward. At 0.025, one 10-pixel
        // line spans 0.25 blocks.
        poseStack.scale(0.025F, -0.025F, 0.025F);
        Matrix4f pose = poseStack.last().pose();
        // Lines stack upward, so the last line ends at the anchor. For example, 3 lines sit at y =
        // -30, -20 and -10.
        float top = -lines.size() * 10f;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            float x = -font.width(line) / 2f;
            float y = top + i * 10f;
            // Only the see-through pass draws the background panel. The solid pass uses 0 so the
            // panel is not doubled.
            font.drawInBatch(line, x, y, hidden, false, pose, buffers, Font.DisplayMode.SEE_THROUGH, background, packedLight);
            font.drawInBatch(line, x, y, visible, false, pose, buffers, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        poseStack.popPose();
    }

    /// The held line's fade, from its age and total lifetime.
    private static float alpha(CompanionEntity entity, String text, float partialTick) {
        float age = entity.getSpeechAge() + partialTick;
        float total = CompanionEntity.bubbleTicks(text);
        float in = Mth.clamp(age / FADE_IN_TICKS, 0f, 1f);
        float out = Mth.clamp((total - age) / FADE_OUT_TICKS, 0f, 1f);
        return Math.min(in, out);
    }

    /// The tint darkened to a panel color, 0.72 opaque at full alpha.
    private static int backgroundColor(int tint, float alpha) {
        float darken = 0.26f;
        // Example: tint 0xFF8040 gives r 66, g 33 and b 16, and at alpha 1 the panel alpha is 183.
        int r = (int) (((tint >> 16) & 0xFF) * darken);
        int g = (int) (((tint >> 8) & 0xFF) * darken);
        int b = (int) ((tint & 0xFF) * darken);
        int a = (int) (0.72f * alpha * 255f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
