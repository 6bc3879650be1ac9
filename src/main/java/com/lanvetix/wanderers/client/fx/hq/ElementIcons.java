/*
 * Keeps short-lived icons above entities, keyed by entity id, and draws them each frame after
 * particles. There are three kinds: an element status icon, a reaction pop showing one or two
 * element icons over a gold ring and glow, and a gag glyph with a row of stack pips. receive
 * decodes reaction payloads into the three maps, and onRenderLevel draws them in order: status
 * icons, then pops, then gags. The maps belong to the level stored in owner and are emptied when
 * the client's level changes or the setting is turned off. Entries are dropped while drawing once
 * their entity is gone or their time has run out.
 */
package com.lanvetix.wanderers.client.fx.hq;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.WanderersSettings;
import com.lanvetix.wanderers.client.fx.FxDraw;
import com.lanvetix.wanderers.client.fx.FxProfiler;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ReactionFx;
import com.lanvetix.wanderers.network.ReactionFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Icons drawn above entities: the element status icon, the pair of icons that
 * pops up when a reaction lands, and the gag glyph with its stack pips.
 *
 * <p>Everything is client-side and dropped on level change.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class ElementIcons {

    /**
     * Only static state and methods; never instantiated.
     */
    private ElementIcons() {}

    /**
     * start is the game tick the fade-in counts from, and until is the tick the status ends; the
     * icon keeps fading for 6 ticks past until before it is removed.
     */
    private record Icon(Element element, long start, long until) {}

    /**
     * A reaction's icons, shown the moment it lands - the aura first, the
     * trigger beside it. Not timed like a status icon: it expires on its own
     * after {@link #POP_LIFE} ticks.
     */
    private record Pop(Element aura, Element trigger, long start) {}

    /** tint of the ring and glow behind a reaction pop. */
    private static final float[] GOLD = {1f, 0.68f, 0.18f};

    /**
     * Sprite size of a status icon, which pops scale up and down.
     */
    private static final float SIZE = 0.42f;
    /**
     * Height above the top of the entity's bounding box.
     */
    private static final float LIFT = 0.45f;
    /** render nothing farther than this from the camera. */
    private static final double CULL = 48.0;

    /**
     * At most one status per entity id; a new payload replaces the old one.
     */
    private static final Map<Integer, Icon> ICONS = new HashMap<>();
    /**
     * One pop per entity; a newer reaction replaces it and restarts its timing from the new tick.
     */
    private static final Map<Integer, Pop> POPS = new HashMap<>();

    /** a gag's stacks and its life - the stacks are drawn as pips along the
     *  camera's left axis under the glyph. */
    private record Gag(int stacks, long start, long until) {}

    private static final Map<Integer, Gag> GAGS = new HashMap<>();

    private static final ResourceLocation GAG_TEX = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/gui/element/gag.png");
    private static final ResourceLocation PIP_TEX = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/gui/element/gag_pip.png");

    /** the gag glyph is drawn untinted. */
    private static final float[] WHITE = {1f, 1f, 1f};
    /** tint of the stack pips. */
    private static final float[] GAG_PINK = {1f, 0.35f, 0.62f};
    /**
     * Kept as a float because it is compared against tick counts that include the partial tick.
     */
    private static final float POP_LIFE = 36f;

    /**
     * The level the maps were filled in; receive and onRenderLevel clear everything when mc.level
     * differs from it.
     */
    private static ClientLevel owner;

    /**
     * Empties all three maps but leaves owner unchanged.
     */
    public static void clear() {
        ICONS.clear();
        POPS.clear();
        GAGS.clear();
    }

    /**
     * Decodes one payload by its kind. For gags, element is the stack count and param the
     * remaining ticks. For reaction icons, element is the aura index and param the trigger index.
     * For a status, element is the element index and param the remaining ticks.
     */
    static void receive(ReactionFxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || payload.entityId() < 0) return;

        // Entries from a previous level are dropped before anything new is stored.
        if (owner != mc.level) {
            clear();
            owner = mc.level;
        }

        long now = mc.level.getGameTime();

        // Example: element 3 with param 40 at tick 1000 gives three pips that last until tick
        // 1040; a count or duration of zero removes the gag.
        if (payload.kind() == ReactionFx.Kind.GAG_ICON.ordinal()) {
            if (payload.element() <= 0 || payload.param() <= 0f) {
                GAGS.remove(payload.entityId());
                return;
            }
            Gag cur = GAGS.get(payload.entityId());
            // a growing stack keeps its start, so it grows rather than blinks
            GAGS.put(payload.entityId(), new Gag(payload.element(),
                    cur != null ? cur.start : now, now + (long) payload.param()));
            return;
        }

        Element[] all = Element.values();
        // An out-of-range element index drops the payload for both of the other kinds.
        if (payload.element() < 0 || payload.element() >= all.length) return;

        if (payload.kind() == ReactionFx.Kind.REACTION_ICONS.ordinal()) {
            int t = (int) payload.param();
            // An invalid trigger index falls back to PHYSICAL, which drawPops treats as having no
            // second icon.
            Element trigger = t >= 0 && t < all.length ? all[t] : Element.PHYSICAL;
            POPS.put(payload.entityId(),
                    new Pop(all[payload.element()], trigger, now));
            return;
        }

        if (payload.param() <= 0f) {
            ICONS.remove(payload.entityId());
            return;
        }

        Element element = all[payload.element()];
        Icon cur = ICONS.get(payload.entityId());
        // a different status starts its fade-in over; the same one keeps its start
        long start = cur == null || cur.element != element ? now : cur.start;
        ICONS.put(payload.entityId(), new Icon(element, start, now + (long) payload.param()));
    }

    /**
     * Returns a fresh array on each call; PHYSICAL and any element not listed here are white.
     */
    static float[] colour(Element e) {
        return switch (e) {
            case HYDRO -> new float[]{0.30f, 0.76f, 0.95f};
            case CRYO -> new float[]{0.62f, 0.84f, 0.89f};
            case PYRO -> new float[]{0.94f, 0.47f, 0.22f};
            case ELECTRO -> new float[]{0.69f, 0.56f, 0.76f};
            case DENDRO -> new float[]{0.65f, 0.78f, 0.23f};
            case ANEMO -> new float[]{0.45f, 0.76f, 0.66f};
            case GEO -> new float[]{0.98f, 0.71f, 0.20f};
            default -> new float[]{1f, 1f, 1f};
        };
    }

    /**
     * Built from the enum name, so PYRO maps to wanderers:textures/gui/element/pyro.png.
     */
    private static ResourceLocation texture(Element e) {
        return ResourceLocation.fromNamespaceAndPath("wanderers",
                "textures/gui/element/" + e.name().toLowerCase(Locale.ROOT) + ".png");
    }

    /**
     * A first pass prunes pops that are expired or whose entity is gone and gathers those in
     * range. Three passes then draw ring, glow and icons, each ring and glow pass with a single
     * render type.
     */
    private static void drawPops(Minecraft mc, float partial,
            Vec3 cam, Vector3f leftVec, PoseStack pose,
            MultiBufferSource.BufferSource buffers) {
        if (POPS.isEmpty()) return;
        // The negated left vector is the camera's right, so a pair of icons spreads across the
        // screen.
        Vec3 right = new Vec3(-leftVec.x(), -leftVec.y(), -leftVec.z());

        record Draw(Pop pop, Vec3 at, float t) {}
        List<Draw> live = new ArrayList<>();
        var it = POPS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Pop pop = entry.getValue();
            float t = (mc.level.getGameTime() - pop.start) + partial;
            Entity e = mc.level.getEntity(entry.getKey());
            if (t > POP_LIFE || e == null) {
                it.remove();
                continue;
            }
            Vec3 at = e.getPosition(partial).add(0, e.getBbHeight() + LIFT + 0.05, 0);
            // Pops beyond the cull distance are skipped but kept in the map.
            if (at.distanceToSqr(cam) > CULL * CULL) continue;
            live.add(new Draw(pop, at, Math.max(0f, t)));
        }
        // the expanding halo under the icons
        VertexConsumer ring = buffers.getBuffer(FxRenderTypes.additive(FxDraw.RING));
        for (Draw d : live) {
            float t = d.t;
            // The ring lasts 12 ticks with a quadratic ease-out. At t=6, p=0.5 and ease=0.75,
            // giving size 1.325 and alpha 0.45; from t=12 on it is skipped.
            float p = Math.min(1f, t / 12f);
            float ease = 1f - (1f - p) * (1f - p);
            if (p >= 1f) continue;
            pose.pushPose();
            pose.translate(d.at.x - cam.x, d.at.y - cam.y, d.at.z - cam.z);
            FxDraw.sprite(ring, pose, 0, 0, 0,
                    0.5f + 1.1f * ease, 0, GOLD, 0.9f * (1f - p));
            pose.popPose();
        }
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.additive(FxDraw.GLOW));
        for (Draw d : live) {
            float t = d.t;
            float a = popAlpha(t);
            // The flash decays over 5 ticks. At t=2, flash is 0.6 and a is 2/3, so the glow has
            // size 1.24 and alpha about 0.35.
            float flash = t < 5f ? 1f - t / 5f : 0f;
            pose.pushPose();
            pose.translate(d.at.x - cam.x, d.at.y - cam.y, d.at.z - cam.z);
            FxDraw.sprite(glow, pose, 0, 0, 0,
                    1.0f + 0.4f * flash, 0, GOLD, (0.22f + 0.5f * flash) * a);
            pose.popPose();
        }
        for (Draw d : live) {
            Pop pop = d.pop;
            Vec3 at = d.at;
            float t = d.t;
            float a = popAlpha(t);
            // grows past full size, settles back, then holds
            float s = 1.2f * (t < 4f ? 0.6f + 0.55f * (t / 4f)
                     : t < 8f ? 1.15f - 0.15f * ((t - 4f) / 4f) : 1.0f);
            // With a pair, the aura sits left of centre and the trigger right; otherwise the aura
            // alone is centred.
            boolean pair = pop.trigger != Element.PHYSICAL && pop.trigger != pop.aura;
            float gap = pair ? 0.27f : 0f;
            drawIcon(pose, buffers, cam, at.add(right.scale(-gap)),
                    pop.aura, SIZE * s, a);
            if (pair) {
                drawIcon(pose, buffers, cam, at.add(right.scale(gap)),
                        pop.trigger, SIZE * s, a);
            }
        }
    }

    private static float popAlpha(float t) {
        // Fades in over 3 ticks and out over the last 10; at t=30 the result is 1 × 0.6 = 0.6.
        return Math.min(1f, t / 3f) * Mth.clamp((POP_LIFE - t) / 10f, 0f, 1f);
    }

    /**
     * A first pass prunes and draws the glyphs, and a second draws the pips for the gags that
     * survived it.
     */
    private static void drawGags(Minecraft mc, float partial,
            Vec3 cam, Vector3f leftVec, PoseStack pose,
            MultiBufferSource.BufferSource buffers) {
        if (GAGS.isEmpty()) return;
        long tick = mc.level.getGameTime();
        Vec3 left = new Vec3(leftVec.x(), leftVec.y(), leftVec.z());
        // The gag glyph, moved aside when a status icon or pop shares the
        // spot, fading in and out with the gag's life.
        var it = GAGS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Gag g = entry.getValue();
            Entity e = mc.level.getEntity(entry.getKey());
            // Remaining ticks; the gag stays while this is above -6 so it can fade out.
            float left0 = (g.until - tick) - partial;
            if (e == null || !e.isAlive() || left0 < -6f) {
                it.remove();
                continue;
            }
            Vec3 at = e.getPosition(partial).add(0, e.getBbHeight() + LIFT, 0);
            if (at.distanceToSqr(cam) > CULL * CULL || e.isInvisible()) continue;
            // Shifted along the camera's left axis to clear a status icon (0.42) or a wider pop
            // pair (0.70).
            if (ICONS.containsKey(entry.getKey()) || POPS.containsKey(entry.getKey())) {
                at = at.add(left.scale(POPS.containsKey(entry.getKey()) ? 0.70 : 0.42));
            }
            float t = (tick - g.start) + partial;
            float fade = Math.min(1f, t / 4f) * Mth.clamp(1f + left0 / 6f, 0f, 1f);
            // Over the last 20 ticks the alpha pulses between 0.65 and 1.0 of its value.
            if (left0 < 20f && left0 > 0f) {
                fade *= 0.65f + 0.35f * Mth.cos(left0 * 0.6f);
            }
            // Grows from 0.6 to 1.1 over the first 4 ticks, then drops to 1.0.
            float pop = t < 4f ? 0.6f + 0.5f * (t / 4f) : 1.0f;
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.translucent(GAG_TEX));
            pose.pushPose();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            FxDraw.spriteAlpha(vc, pose, 0, 0, 0, 0.399f * pop, WHITE, 0.95f * fade);
            pose.popPose();
        }
        // The stacks as a row of pips beneath the glyph, centred along the
        // camera's left axis.
        VertexConsumer pv = buffers.getBuffer(FxRenderTypes.translucent(PIP_TEX));
        for (var entry : GAGS.entrySet()) {
            Gag g = entry.getValue();
            Entity e = mc.level.getEntity(entry.getKey());
            // Dead or expired gags were already removed in the first pass; invisible and distant
            // ones remain and need these checks again.
            if (e == null || e.isInvisible()) continue;
            Vec3 at = e.getPosition(partial).add(0, e.getBbHeight() + LIFT, 0);
            if (at.distanceToSqr(cam) > CULL * CULL) continue;
            if (ICONS.containsKey(entry.getKey()) || POPS.containsKey(entry.getKey())) {
                at = at.add(left.scale(POPS.containsKey(entry.getKey()) ? 0.70 : 0.42));
            }
            float left0 = (g.until - tick) - partial;
            float fade = Math.min(1f, ((tick - g.start) + partial) / 4f) * Mth.clamp(1f + left0 / 6f, 0f, 1f);
            float step = 0.10f;
            // Pips are centred on the glyph: three stacks sit at +0.10, 0 and -0.10 along the left
            // axis, 0.252 below it.
            for (int k = 0; k < g.stacks; k++) {
                Vec3 p = at.add(0, -0.252f, 0)
                        .add(left.scale(((g.stacks - 1) * 0.5f - k) * step));
                pose.pushPose();
                pose.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
                FxDraw.spriteAlpha(pv, pose, 0, 0, 0, 0.085f,
                        GAG_PINK, 0.95f * fade);
                pose.popPose();
            }
        }
    }

    private static void drawIcon(PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, Vec3 at, Element e, float size, float alpha) {
        // PHYSICAL has no icon, so nothing is drawn for it.
        if (e == Element.PHYSICAL) return;
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.translucent(texture(e)));
        pose.pushPose();
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        FxDraw.spriteAlpha(vc, pose, 0, 0, 0, size, colour(e), 0.95f * alpha);
        pose.popPose();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // With nothing stored, the frame costs no further work.
        if (ICONS.isEmpty() && POPS.isEmpty() && GAGS.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        // Mirrors receive's level check, and also drops everything while icons are turned off in
        // the settings.
        if (mc.level == null || mc.level != owner || !WanderersSettings.elementIcons()) {
            clear();
            return;
        }

        long t0 = FxProfiler.start();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long tick = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        var it = ICONS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Icon icon = entry.getValue();
            Entity e = mc.level.getEntity(entry.getKey());
            float left = (icon.until - tick) - partial;

            // a reaction pop takes the status icon's place while it lasts
            if (POPS.containsKey(entry.getKey())) continue;

            if (e == null || !e.isAlive() || left < -6f) {
                it.remove();
                continue;
            }

            Vec3 at = e.getPosition(partial).add(0, e.getBbHeight() + LIFT, 0);
            if (at.distanceToSqr(cam) > CULL * CULL || e.isInvisible()) continue;

            // Fades in over 4 ticks and out over 6 ticks past until; at left=-3 the second factor
            // is 0.5.
            float fade = Math.min(1f, ((tick - icon.start) + partial) / 4f)
                    * Mth.clamp(1f + left / 6f, 0f, 1f);
            if (left < 20f && left > 0f) {
                fade *= 0.65f + 0.35f * Mth.cos(left * 0.6f);
            }
            // a slight vertical bob
            float bob = Mth.sin((float) (((tick + (double) partial) * 0.12) % (Math.PI * 2))) * 0.03f;

            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.translucent(texture(icon.element)));
            pose.pushPose();
            pose.translate(at.x - cam.x, at.y - cam.y + bob, at.z - cam.z);
            FxDraw.spriteAlpha(vc, pose, 0, 0, 0, SIZE, colour(icon.element), 0.95f * fade);
            pose.popPose();
        }

        drawPops(mc, partial, cam, event.getCamera().getLeftVector(), pose, buffers);
        drawGags(mc, partial, cam, event.getCamera().getLeftVector(), pose, buffers);
        // Flushes everything drawn here before the profiler sample ends.
        buffers.endBatch();
        FxProfiler.stop("elementIcons", t0);
    }
}
