package com.lanvetix.wanderers.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.client.fx.LateFx;
import com.lanvetix.wanderers.client.render.EuthymiaGateModel;
import com.lanvetix.wanderers.client.render.IrisCompat;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.world.EuthymiaGates;
import com.lanvetix.wanderers.world.EuthymiaPlane;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Plays the Euthymia intro on the client.
 *
 * On start the screen goes black and the HUD is hidden. Once the figure is
 * present, the chunks are loaded and the renderer has caught up (or the wait
 * runs out), the intro cinema plays on the figure. While it plays, the gates
 * rise one after another and the moon is lowered onto its mark; when it ends
 * control returns to the player.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class EuthymiaIntro {

    /** The darkness before the camera may move. */
    private static final int MIN_BLACK = 70;   // ≈ 3.5 s
    /**
     * Must stay above MIN_BLACK. Once ticks reach it, readiness is ignored and the take starts, or
     * the intro finishes if the figure is still missing.
     */
    private static final int MAX_BLACK = 900;  // ≈ 45 s, then go ahead regardless
    /** Chunk radius that must be loaded before the take may start. */
    private static final int READY_RADIUS = 6;

    private static final ResourceLocation PATH =
            ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia_intro");

    private enum Phase { NONE, BLACK, FILMING }

    private static Phase phase = Phase.NONE;
    private static int figureId = -1;
    private static int ticks;
    /**
     * Restored by finish() only if an intro was running, so the player's own HUD choice comes back
     * rather than a forced "shown".
     */
    private static boolean hudWasHidden;

    /** When in the take the eyes start to open, and how long that takes. */
    private static final float EYES_AT = 262.0F;
    /**
     * In cinema time the eyes start at 262 and are fully open at 262 + 110 = 372.
     */
    private static final float EYES_TAKE = 110.0F;
    /** Sticky once it has happened: once open, they stay open. */
    private static boolean eyesOpened;

    private EuthymiaIntro() {}

    /** @param figureEntityId the entity id sent by the server */
    public static void start(int figureEntityId) {
        figureId = figureEntityId;
        ticks = 0;
        // A built tick left from an earlier run would cut the quiet beat short.
        builtAt = -1;
        phase = Phase.BLACK;
        // Puts the gates back under this class, so they are drawn sunk and lifted during the take.
        risen = false;
        // Hide the gates and the moon for the take; this class draws them instead.
        EuthymiaGateModel.hideTorii(true);
        EuthymiaGateModel.hideMoon(true);
        Minecraft mc = Minecraft.getInstance();
        hudWasHidden = mc.options.hideGui;
        mc.options.hideGui = true;
        DreamFade.trigger(1);
        DevHooks.client.note("euthymia: intro started, screen black");
    }

    /**
     * How open the intro's eyes are, this instant: 0 = closed, 1 = open.
     * Outside Euthymia it is always 0; during the take it eases open from
     * EYES_AT, and once fully open it stays open.
     */
    public static float eyesOpen() {
        Minecraft mc = Minecraft.getInstance();
        // Leave the plane and the eyes forget: a later visit starts closed again.
        if (mc.level == null || !EuthymiaPlane.KEY.equals(mc.level.dimension())) {
            eyesOpened = false;
            return 0.0F;
        }
        if (phase == Phase.FILMING && CinemaPlayer.current() != null) {
            float t = CinemaPlayer.current().time(mc.getTimer().getGameTimeDeltaPartialTick(false));
            // For example, t = 317 gives k = 0.5, and the smoothstep also gives 0.5.
            float k = Math.max(0.0F, Math.min(1.0F, (t - EYES_AT) / EYES_TAKE));
            // Set only when k reaches 1. If the take ends before t = 372, the eyes drop back to 0
            // once filming stops.
            if (k >= 1.0F) eyesOpened = true;
            // Smoothstep. Eyes do not open like a switch.
            return k * k * (3.0F - 2.0F * k);
        }
        // Outside filming this is 1 only if a take fully opened them during this stay in the
        // plane.
        return eyesOpened ? 1.0F : 0.0F;
    }

    public static boolean active() {
        return phase != Phase.NONE;
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs even in phase NONE: the moon and gate hand-back countdowns keep going after
        // finish().
        tickTorii(mc);
        if (phase == Phase.NONE) return;
        // Losing the level or player, or leaving the plane, ends the intro and hands everything
        // back.
        if (mc.level == null || mc.player == null
                || !EuthymiaPlane.KEY.equals(mc.level.dimension())) {
            finish();
            return;
        }
        ticks++;

        if (phase == Phase.BLACK) {
            CompanionEntity figure = null;
            // There is no break, so if several entities match, the last one in iteration order is
            // used.
            for (var e : mc.level.entitiesForRendering()) {
                if (e instanceof CompanionEntity c && c.isEuthymiaFigure()) {
                    figure = c;
                }
            }
            boolean ready = ticks >= MIN_BLACK
                    && figure != null
                    && mc.screen == null
                    && built(mc);
            if (ready || ticks >= MAX_BLACK) {
                DreamFade.trigger(3);
                if (figure != null && CinemaPlayer.playIntro(figure, PATH)) {
                    phase = Phase.FILMING;
                    DevHooks.client.note("euthymia: intro filming");
                } else {
                    finish(); // never start without the figure — control returns safe
                }
            }
        } else if (!CinemaPlayer.active()) {
            finish();
        }
    }

    /** True once all chunks within READY_RADIUS are loaded, the renderer has
     *  built every section, and a short beat has passed since. */
    private static boolean built(Minecraft mc) {
        // Kept one below the render distance. For example, a distance of 4 gives reach 3, and a
        // distance of 1 gives reach 0, so only chunk 0,0 is checked.
        int reach = Math.min(READY_RADIUS, mc.options.getEffectiveRenderDistance() - 1);
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int cx = -reach; cx <= reach; cx++) {
            for (int cz = -reach; cz <= reach; cz++) {
                // Checks a disk, not a square. With reach 6, chunk 5,4 (25 + 16 = 41 > 36) is
                // skipped.
                if (cx * cx + cz * cz > reach * reach) continue;
                // force=false: only look, never load.
                if (mc.level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) == null) {
                    // note() clears builtAt, so any relapse restarts the 10-tick beat.
                    return note("chunk " + cx + "," + cz + " not here yet");
                }
            }
        }
        if (!mc.levelRenderer.hasRenderedAllSections()) {
            return note("the renderer is still building");
        }
        if (builtAt < 0) builtAt = ticks;
        // If everything was first built at tick 100, this is true from tick 110, unless something
        // relapses in between.
        return ticks - builtAt >= 10; // a quiet beat once everything is meshed
    }

    /** First tick EVERYTHING was built; the beat after it is all we hold for. */
    private static int builtAt = -1;

    // ---- the gates, lifted one at a time during the take --------------------
    /** When the first gate starts rising, the delay between gates, and how long each rise takes. */
    private static final float RISE_FROM = 45.0F;
    private static final float RISE_GAP = 20.0F;
    /**
     * Gate i rises over t = 45 + 20i to 115 + 20i; for example, gate 2 rises from 85 to 155.
     */
    private static final float RISE_TAKE = 70.0F;
    /** Whether the gates have been handed back to normal rendering. */
    private static boolean risen;

    private static boolean note(String why) {
        builtAt = -1;
        // Logs once every 20 ticks, not every tick.
        if (ticks % 20 == 0) DevHooks.client.note("euthymia: waiting, " + why);
        return false;
    }

    // ---- the moon, lowered onto its mark in its own time --------------------
    private static final float MOON_FROM = 200.0F;
    private static final float MOON_TAKE = 190.0F;
    /**
     * The moon descends between t = 200 and t = 390, from 100 to 0.
     */
    private static final float MOON_DEPTH = 100.0F;
    /** Whether this class currently draws the moon. */
    private static boolean moonDrawn;

    /** How far the moon is from its mark at time t in the take. */
    private static float moonLift(float t) {
        float k = Math.max(0.0F, Math.min(1.0F, (t - MOON_FROM) / MOON_TAKE));
        // At t = 295, k = 0.5, so the lift is 50.
        return (1.0F - k * k * (3.0F - 2.0F * k)) * MOON_DEPTH;
    }

    /** How far the moon is from its mark, this frame. */
    public static float moonLiftNow() {
        if (phase == Phase.BLACK) return MOON_DEPTH; // fully away until the take starts
        if (phase == Phase.FILMING && CinemaPlayer.current() != null) {
            return moonLift(CinemaPlayer.current().time(
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)));
        }
        // With no intro running, the moon sits on its mark.
        return 0.0F; // on its mark
    }

    private static float lift(int i, float t) {
        float k = Math.max(0.0F, Math.min(1.0F, (t - RISE_FROM - i * RISE_GAP) / RISE_TAKE));
        // Cubic ease-out: fast at first, slow to settle. At k = 0.5 the ease is 0.875, so the lift
        // is 7.5 of 60.
        float ease = 1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k);
        return (1.0F - ease) * 60.0F;
    }

    /**
     * Draws the rising gates and the lowering moon while the intro owns them,
     * and for a few ticks after, until the renderer has caught up.
     */
    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || LateFx.skipShadow()) return;
        Minecraft mc = Minecraft.getInstance();
        // Drawing carries on through the hand-back countdowns, so nothing vanishes before the
        // world renderer takes over.
        boolean drawing = phase == Phase.BLACK || phase == Phase.FILMING
                || handBackTicks >= 0 || moonDrawn;
        if (!drawing || mc.level == null || !EuthymiaPlane.KEY.equals(mc.level.dimension())) {
            return; // nothing of ours draws anywhere else
        }
        float t = phase == Phase.FILMING && CinemaPlayer.current() != null
                ? CinemaPlayer.current().time(event.getPartialTick().getGameTimeDeltaPartialTick(false))
                : phase == Phase.BLACK ? 0.0F : 1.0e6F; // long past the take: everything on its mark

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

        boolean lateTorii = LateFx.deferring();
        // While LateFx is deferring, gate vertices go to its buffer and are not flushed here.
        VertexConsumer out = (lateTorii ? LateFx.source(false) : buffers).getBuffer(type);
        Vec3 cam = event.getCamera().getPosition();
        int count = EuthymiaGates.gateCount();

        // Gates are drawn until they have risen and the hand-back has run out.
        boolean torii = !risen || handBackTicks >= 0;
        for (int i = 0; torii && i < count; i++) {
            float lift = lift(i, t);
            // Before its start, a gate's lift is exactly 60. The threshold just below 60 skips
            // those gates despite float rounding.
            if (lift < 59.9F) { // fully sunk ones are skipped
                EuthymiaGateModel.drawGate(i, lift, event.getPoseStack(), out, cam);
            }
        }
        if (!lateTorii) buffers.endBatch(type);
        if (!moonDrawn) return;

        boolean pack = IrisCompat.isShaderPackInUse();
        // Under a shader pack the moon falls back to plain entity-solid.
        RenderType solid = pack
                ? RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS)
                : FxRenderTypes.solid(InventoryMenu.BLOCK_ATLAS);
        boolean late = false;
        MultiBufferSource.BufferSource moonBuffers = buffers;
        EuthymiaGateModel.drawMoon(
                // Lowering only during the intro; afterwards it sits on its mark.
                phase == Phase.FILMING || phase == Phase.BLACK ? moonLift(t) : 0.0F,
                event.getPoseStack(), moonBuffers.getBuffer(solid), cam);
        if (!late) buffers.endBatch(solid);
    }

    /** Ticks since the gates were handed back; -1 when not counting. Drawing
     *  continues until at least 10 ticks have passed and all sections are rendered. */
    private static int handBackTicks = -1;

    /** Ticks since the moon was handed back; -1 when not counting. */
    private static int moonBackTicks = -1;

    private static void tickTorii(Minecraft mc) {
        // Covers the black as well: the moon is hidden from the start, so this class must draw it
        // at once.
        if (phase != Phase.NONE && moonBackTicks < 0) moonDrawn = true; // draw from the first moment we own the world
        // The hand-back needs more than 10 ticks and every section rendered. While the renderer
        // lags, this class keeps drawing.
        if (moonBackTicks >= 0 && ++moonBackTicks > 10
                && mc.levelRenderer.hasRenderedAllSections()) {
            moonBackTicks = -1;
            moonDrawn = false; // handed back: the world renders it again
        }
        if (phase == Phase.FILMING && !risen && CinemaPlayer.current() != null) {
            int count = EuthymiaGates.gateCount();
            // The last gate has finished rising, plus a small margin.
            if (CinemaPlayer.current().time(0.0F)
                    > RISE_FROM + (count - 1) * RISE_GAP + RISE_TAKE + 5.0F) {
                risen = true;
                EuthymiaGateModel.hideTorii(false);
                handBackTicks = 0;
            }
        }
        if (handBackTicks >= 0 && ++handBackTicks > 10
                && mc.levelRenderer.hasRenderedAllSections()) {
            handBackTicks = -1;
        }
    }

    /** Unhides the moon and starts counting down until this class stops drawing it. */
    private static void restoreMoon() {
        EuthymiaGateModel.hideMoon(false);
        moonBackTicks = 0;
    }

    private static void finish() {
        // Hand the moon and the gates back, however the take ended.
        if (moonDrawn && moonBackTicks < 0) restoreMoon();
        // If the take ended early, the gates are handed back here instead of in tickTorii.
        if (!risen) {
            EuthymiaGateModel.hideTorii(false);
            risen = true;
            handBackTicks = 0;
        }
        if (phase == Phase.BLACK) DreamFade.trigger(2);
        if (phase != Phase.NONE) {
            Minecraft.getInstance().options.hideGui = hudWasHidden;
        }
        phase = Phase.NONE;
        figureId = -1;
        DevHooks.client.note("euthymia: intro over, control returned");
    }

    /** Eat the movement while we own the camera: the player must not
     *  walk out of the shot. */
    @SubscribeEvent
    static void onInput(MovementInputUpdateEvent event) {
        // Movement is zeroed through the black as well as the take.
        if (phase == Phase.NONE) return;
        Input in = event.getInput();
        in.leftImpulse = 0.0F;
        in.forwardImpulse = 0.0F;
        in.right = false;
        in.left = false;
        in.down = false;
        in.up = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }
}
