package com.lanvetix.wanderers.client.physics;

import com.lanvetix.wanderers.companion.BakeKurageEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Procedural motion for the Kurage model, added onto the keyframe pose each
 * render frame:
 *
 * <ul>
 *   <li><b>Tail whip.</b> A phase-lagged sine on each tail segment by depth,
 *       added to {@code rotX}/{@code rotZ}.</li>
 *   <li><b>Bell squash & stretch.</b> A sine pulse on the bell's scale, with
 *       extra amplitude after a {@link BakeKurageEntity#getHealPulseCounter()}
 *       change.</li>
 *   <li><b>Body drift.</b> A slow rock, nod and bob on {@link #ROOT_BONE}, plus
 *       a small scale bump on a heal pulse.</li>
 * </ul>
 *
 * <p>Per-entity state lives in a weak-keys map.
 */
@OnlyIn(Dist.CLIENT)
public final class KuragePhysics {

    private KuragePhysics() {}

    // ===== Authored names (walk live, never cached) =====

    private static final String TAIL_KEYWORD = "tail";
    private static final String BELL_BONE = "main";
    private static final String ROOT_BONE = "root";

    // ===== Tail whip =====

    /** Whip travel speed along the chain, rad/s into a sine(t) wave. */
    private static final float WAVE_SPEED = 1.6f;
    /** Phase lag per depth level, radians — i.e. how far the wave has
     *  travelled by the time it reaches each segment. */
    private static final float DEPTH_LAG = 0.9f;
    private static final float AMP_X_BASE = 0.05f; // radians added to rotX
    private static final float AMP_X_STEP = 0.045f; // extra amplitude per depth
    private static final float AMP_Z_BASE = 0.03f;
    private static final float AMP_Z_STEP = 0.03f;

    // ===== Body drift (root) =====

    /** Slow drift rock, rad/s into sine(t): sways gently around the authored
     *  resting tilt. */
    private static final float BODY_ROCK_SPEED = 1.2f;
    private static final float BODY_ROCK_AMP = 0.10f;
    /** Forward/aft nod. */
    private static final float BODY_NOD_SPEED = 0.9f;
    private static final float BODY_NOD_AMP = 0.05f;
    /** Gentle bob, rad/s into sine(t). */
    private static final float BOB_SPEED = 1.5f;
    private static final float BOB_AMP = 1.2f; // pivot units

    // ===== Bell squash & stretch =====

    /** Pulse-beat speed, rad/s into sine(t) — stretch along Y while X/Z
     *  shrink by 0.6 of the same amount, and the reverse. */
    private static final float BELL_SPEED = 3.0f;
    private static final float BELL_AMP = 0.09f;
    /** Decaying recoil kick on a heal-pulse-counter change. */
    private static final float PULSE_DECAY = 0.5f; // seconds to settle
    private static final float PULSE_BELL_AMP = 0.16f;
    private static final float PULSE_BODY_BUMP = 0.06f;

    // ===== Dissolve-out =====

    private static final float DISSOLVE_TIME = 0.85f; // seconds to fully melt

    // ===== State =====

    private static final Map<BakeKurageEntity, FxState> STATES = new WeakHashMap<>();

    private static final class FxState {
        int lastPulse;
        float pulseProgress; // 1 = just hit, decays to 0
        float dissolveProgress; // 0..1 once dissolving
        float prevAge = Float.NaN; // age at last frame, for dt

        FxState(int initialPulse) {
            this.lastPulse = initialPulse;
        }
    }

    // ===== Entry point =====

    /** Applies squash & stretch, reactions, and the tail whip onto the current
     *  bone transforms. Called once per render frame. */
    public static void apply(BakeKurageEntity entity, GeoModel<BakeKurageEntity> model) {
        // The partial tick places the frame between game ticks, so the motion stays smooth at
        // frame rates above the 20 Hz tick rate.
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Ticks over 20 give seconds, e.g. tickCount 40 with partial 0.5 gives 2.025 s.
        float ageSeconds = (entity.tickCount + partialTick) / 20f;
        float t = ageSeconds * WAVE_SPEED;

        // The first counter is captured as already seen, so a freshly tracked entity does not
        // start with a recoil kick.
        FxState s = STATES.computeIfAbsent(entity, e -> new FxState(e.getHealPulseCounter()));
        advanceReactions(entity, s, ageSeconds);

        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            // Names are lowercased with Locale.ROOT so matching does not depend on the user's
            // locale; "Root" and "MAIN" match too.
            String name = bone.getName().toLowerCase(Locale.ROOT);
            if (name.equals(ROOT_BONE)) {
                applyBody(bone, ageSeconds, s);
            } else if (name.equals(BELL_BONE)) {
                applyBell(bone, ageSeconds, s);
            } else if (name.contains(TAIL_KEYWORD)) {
                applyTail(bone, t);
            }
        }
    }

    // ===== State machine =====

    private static void advanceReactions(BakeKurageEntity entity, FxState s, float ageSeconds) {
        // The first frame has no previous age and gets dt 0; a negative dt, such as after
        // tickCount goes back, is clamped to 0 so the decays never run backwards.
        float dt = Float.isNaN(s.prevAge) ? 0f : Math.max(0f, ageSeconds - s.prevAge);
        s.prevAge = ageSeconds;

        // Heal pulse: counter change arms the recoil kick.
        int pulse = entity.getHealPulseCounter();
        if (pulse != s.lastPulse) {
            s.lastPulse = pulse;
            s.pulseProgress = 1f;
        }
        // A kick decays linearly over PULSE_DECAY: a 0.25 s frame gap takes progress from 1 to
        // 0.5.
        s.pulseProgress = Math.max(0f, s.pulseProgress - dt / PULSE_DECAY);

        // Dissolve-out eases toward 1 while the flag holds, snaps back to 0 if
        // it ever clears.
        s.dissolveProgress = entity.isDissolving()
                ? Math.min(1f, s.dissolveProgress + dt / DISSOLVE_TIME)
                : 0f;
    }

    // ===== Body drift & bob =====

    private static void applyBody(GeoBone root, float ageSeconds, FxState s) {
        // Additive drift on top of the authored pose.
        root.setRotZ(root.getRotZ() + BODY_ROCK_AMP * (float) Math.sin(ageSeconds * BODY_ROCK_SPEED));
        // The 0.7 rad offset keeps the nod out of step with the rock, so the body does not tilt on
        // a fixed diagonal.
        root.setRotX(root.getRotX() + BODY_NOD_AMP * (float) Math.sin(ageSeconds * BODY_NOD_SPEED + 0.7));
        root.setPosY(root.getPosY() + BOB_AMP * (float) Math.sin(ageSeconds * BOB_SPEED));

        // Heal-pulse recoil bump, uniform on all axes.
        float pulseBump = PULSE_BODY_BUMP * s.pulseProgress;
        // The clamp keeps the scale from going negative, which would mirror the mesh.
        float sc = Math.max(0f, 1f + pulseBump);
        root.setScaleX(root.getScaleX() * sc);
        root.setScaleY(root.getScaleY() * sc);
        root.setScaleZ(root.getScaleZ() * sc);

        // Clearing the change flags follows every write in this class.
        root.resetStateChanges();
    }

    // ===== Bell squash & stretch =====

    private static void applyBell(GeoBone bell, float ageSeconds, FxState s) {
        float pulse = (float) Math.sin(ageSeconds * BELL_SPEED);
        float amp = BELL_AMP + PULSE_BELL_AMP * s.pulseProgress;

        // Multiplicative composition on top of the authored scale
        // (recoil amplifies the amplitude).
        bell.setScaleY(bell.getScaleY() * (1f + amp * pulse));
        // X and Z shrink by 0.6 of the Y stretch, so the bell never fully keeps its volume. At amp
        // 0.09 and pulse 1, Y scales by 1.09 and X/Z by 0.946.
        bell.setScaleX(bell.getScaleX() * (1f - amp * 0.6f * pulse));
        bell.setScaleZ(bell.getScaleZ() * (1f - amp * 0.6f * pulse));

        bell.resetStateChanges();
    }

    // ===== Tail whip =====

    private static void applyTail(GeoBone bone, float t) {
        int depth = tailDepth(bone);
        // Each chain rolls phase from its own root's name, so the tails
        // don't whip in unison.
        float chainPhase = rootChainPhase(bone);

        // Deeper segments lag the chain by DEPTH_LAG, so the wave travels outward. At depth 2 the
        // segment runs 1.8 rad behind its root.
        float phase = t - depth * DEPTH_LAG + chainPhase;
        // Amplitude grows with depth, so the tip swings widest. At depth 2, ampX is 0.05 + 2 ×
        // 0.045 = 0.14 rad.
        float ampX = AMP_X_BASE + depth * AMP_X_STEP;
        float ampZ = AMP_Z_BASE + depth * AMP_Z_STEP;

        float xOff = ampX * (float) Math.sin(phase);
        // The Z wave runs at 0.8 of the X frequency and starts a quarter turn later, so the tip
        // traces a drifting loop instead of a line.
        float zOff = ampZ * (float) Math.sin(phase * 0.8f + Math.PI / 2);

        bone.setRotX(bone.getRotX() + xOff);
        bone.setRotZ(bone.getRotZ() + zOff);
        bone.resetStateChanges();
    }

    /** Number of same-keyword ancestors above — 0 at a chain root. */
    private static int tailDepth(GeoBone bone) {
        int depth = 0;
        GeoBone p = bone.getParent();
        while (p != null) {
            // Every tail-named ancestor counts, even one above a gap of non-tail bones.
            if (p.getName().toLowerCase(Locale.ROOT).contains(TAIL_KEYWORD)) depth++;
            p = p.getParent();
        }
        return depth;
    }

    private static float rootChainPhase(GeoBone bone) {
        GeoBone root = bone;
        GeoBone p = bone.getParent();
        // The walk stops at the first non-tail parent, so the chain root is the topmost tail bone
        // with no gap below it.
        while (p != null && p.getName().toLowerCase(Locale.ROOT).contains(TAIL_KEYWORD)) {
            root = p;
            p = p.getParent();
        }
        // The low 8 bits of the name hash map into [0, 2π]. The value depends only on the name, so
        // it stays fixed between frames.
        return (root.getName().hashCode() & 0xFF) / 255f * (float) (Math.PI * 2);
    }
}
