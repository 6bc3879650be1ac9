package com.lanvetix.wanderers.companion;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Ultimate visual effects for Kokomi, built on Minecraft vanilla particle
 * types and {@link ServerLevel#sendParticles(net.minecraft.core.particles.ParticleOptions, double, double, double, int, double, double, double, double)}
 * with <em>directional</em> variants (count {@code 0}) so velocity actually
 * propagates — the spread-style sendParticles randomises direction.
 *
 * <p>Palette is water-toned first with a cyan↔pink shimmer layered on top:</p>
 * <ul>
 *   <li><b>Bubble Pop / Bubble Column Up / Splash / Falling Water</b> — base water spray.</li>
 *   <li><b>Dust colour transition (cyan ↔ pink)</b> — soft pastel shimmer.</li>
 *   <li><b>Dust (water blue)</b> — orbiting water orbs.</li>
 * </ul>
 *
 * <p>Two visual layers:</p>
 * <ul>
 *   <li>The <em>signature burst</em> ({@link #burstStep}) — a one-shot
 *       starburst + shockwave + dripping water + spiral ascent, emitted
 *       step by step.</li>
 *   <li>The <em>garment aura</em> ({@link #garmentAura(ServerLevel, CompanionEntity, int)})
 *       — two water orbs orbiting her body plus bubbles and drips while
 *       the ultimate is active.</li>
 * </ul>
 */
public final class UltimateVfx {

    private UltimateVfx() {}

    /** Pale/bright cyan for shimmer specks. */
    private static final Vector3f CYAN = new Vector3f(0.42f, 0.82f, 1.0f);
    /** Soft pink for shimmer specks. */
    private static final Vector3f PINK = new Vector3f(1.0f, 0.58f, 0.86f);
    /** Shimmer fading from cyan to pink. */
    private static final DustColorTransitionOptions SHIMMER =
            new DustColorTransitionOptions(CYAN, PINK, 1.2f);
    /**
     * Mirror of SHIMMER (pink to cyan) at a slightly smaller scale.
     */
    private static final DustColorTransitionOptions SHIMMER_BACK =
            new DustColorTransitionOptions(PINK, CYAN, 1.1f);
    /** Bright water blob colour for the orbiting orbs. */
    private static final DustParticleOptions WATER_ORB =
            new DustParticleOptions(new Vector3f(0.52f, 0.80f, 1.0f), 0.7f);

    /** Length of the burst timeline in ticks. */
    static final int BURST_FX_TICKS = 30;

    /** Emit one tick of the signature burst for the given {@code step}. {@code totalSteps} paces the finishing arc. */
    public static void burstStep(ServerLevel lvl, CompanionEntity e, int step, int totalSteps) {
        double cx = e.getX();
        double cy = e.getY();
        double cz = e.getZ();
        double r = 5.0;
        // Three-quarters of the bounding-box height, used as the height the rain phase falls from.
        double headY = cy + e.getBbHeight() * 0.75;

        if (step == 0) {
            // --- Starburst: Multi-layered bloom ---
            // Concentric expanding rings for particles to "burst" outward
            ringDirectional(lvl, ParticleTypes.SPLASH, cx, cy + 0.1, cz, r * 0.4, 40, 0.5, 0.1);
            ringDirectional(lvl, ParticleTypes.SPLASH, cx, cy + 0.1, cz, r * 0.8, 60, 0.4, 0.05);
            ringDirectional(lvl, ParticleTypes.SPLASH, cx, cy + 0.1, cz, r * 1.2, 80, 0.3, 0.0);
            
            // Shimmer ring
            ringDirectional(lvl, SHIMMER, cx, cy + 0.6, cz, r * 0.85, 50, 0.4, 0.1);

            // Bubble pillars and ripples (Higher count for "exploding" look)
            spread(lvl, ParticleTypes.BUBBLE_POP, cx, cy + 0.5, cz, 50, r * 0.5, 0.8, r * 0.5, 0.15);
            spread(lvl, ParticleTypes.BUBBLE_COLUMN_UP, cx, cy + 0.2, cz, 40, r * 0.3, 0.2, r * 0.3, 0.1);
            
            // Spray burst
            spread(lvl, ParticleTypes.SPLASH, cx, cy + 0.4, cz, 60, r * 0.4, 0.7, r * 0.4, 0.3);
        } else if (step <= 8) {
            // --- Shockwave: expanding water ring on the ground (ticks 1-8) ---
            float p = (step) / 8f;
            // The square root grows the ring fast early then slows: at step 2 p is 0.25 and rN = 5
            // * 0.5 * 1.2 = 3; at step 8 it reaches 6.
            double rN = r * Math.sqrt(p) * 1.2;
            // ringPoints scales the count with radius but clamps it to 12..40, keeping close rings
            // visible and wide rings cheap.
            ringDirectional(lvl, ParticleTypes.SPLASH, cx, cy + 0.1, cz, rN, ringPoints(rN), 0.2, 0.05);
            ringDirectional(lvl, SHIMMER, cx, cy + 0.55, cz, rN * 0.8, ringPoints(rN) / 2, 0.15, 0.1);
            if (step % 2 == 0) {
                ringDirectional(lvl, ParticleTypes.BUBBLE_POP, cx, cy + 0.3, cz, rN, ringPoints(rN) / 3, 0, 0.05);
            }
        } else if (step <= 15) {
            // --- Rain: water dripping down from above (ticks 9-15) ---
            float p = (step - 8) / 7f;  // 0→1

            // Drips grow denser as the phase goes on
            int per = 10 + (int) (p * 15);
            spread(lvl, ParticleTypes.FALLING_WATER, cx, headY + 1.2, cz, per, r * 0.6, 0.5, r * 0.6, 0.0);
            spread(lvl, ParticleTypes.BUBBLE_POP, cx, cy + 0.4, cz, 8, r * 0.5, 0.8, r * 0.5, 0.05);
        } else {
            // --- Finishing spiral ascent (ticks 16..totalSteps-1) ---
            float p = (float) (step - 15) / (totalSteps - 15);  // 0→1
            // Shimmering spiral beam
            for (int i = 0; i < 12; i++) {
                // The added step * 0.6 turns the spiral a little each tick, and the spiral shrinks
                // as p grows: its radius goes from about 1.0 down to 0.55.
                double ang = (i / 12.0) * 2 * Math.PI + step * 0.6;
                double spiralY = cy + 0.15 + (i / 12.0 + p * 0.8) * e.getBbHeight();
                double radius = 0.55 + (1.0f - p) * 0.45;
                directional(lvl, SHIMMER,
                        cx + Math.cos(ang) * radius,
                        spiralY,
                        cz + Math.sin(ang) * radius,
                        0, 0.1, 0);

            }

            // Reached only when the caller drives step up to exactly totalSteps - 1.
            if (step == totalSteps - 1) {
                // One last bright pop on the final step
                ringDirectional(lvl, SHIMMER, cx, cy + 0.8, cz, 0.9, 24, 0.15, 0.15);
            }
        }
    }

    /**
     * Ambient aura around a companion with an active ultimate: two water orbs
     * orbiting her body with splashes and bubbles, plus rising bubbles at the
     * feet and drips from above every third tick.
     */
    public static void garmentAura(ServerLevel lvl, CompanionEntity e, int activeTicks) {
        double cx = e.getX();
        double cy = e.getY();
        double cz = e.getZ();
        double h = e.getBbHeight();
        
        // Spiraling orbs around her body
        double orbitAngle = activeTicks * 0.15;
        // This bob is shared by both orbs, so they rise and fall together.
        double orbitY = Math.sin(activeTicks * 0.1) * 0.3;
        
        for (int i = 0; i < 2; i++) {
            // The two orbs are a half-turn apart, on opposite sides of the body.
            double angle = orbitAngle + (i * Math.PI);
            double r = 0.8 + Math.sin(activeTicks * 0.05 + i) * 0.1;
            double ox = cx + Math.cos(angle) * r;
            double oy = cy + h * 0.5 + orbitY;
            double oz = cz + Math.sin(angle) * r;
            
            spread(lvl, WATER_ORB, ox, oy, oz, 2, 0.05, 0.05, 0.05, 0.0);
            spread(lvl, ParticleTypes.SPLASH, ox, oy, oz, 1, 0.04, 0.04, 0.04, 0.02);
            if (activeTicks % 3 == 0) {
                spread(lvl, ParticleTypes.BUBBLE, ox, oy, oz, 1, 0.03, 0.03, 0.03, 0.0);
            }
        }

        // Subtle rising bubbles from feet
        if (activeTicks % 3 == 0) {
            spread(lvl, ParticleTypes.BUBBLE_COLUMN_UP, cx, cy + 0.1, cz, 1, 0.6, 0.1, 0.6, 0.05);
            spread(lvl, ParticleTypes.FALLING_WATER, cx, cy + h + 0.2, cz, 1, 0.4, 0.2, 0.4, 0);
        }
    }

    // --- Helpers for directional ring/spread emission --------------------

    /** Emit a horizontal ring of {@code points} directional particles around ({@code cx, cy, cz}).
     *  Each particle gets outward XZ velocity {@code outSpeed} plus {@code upSpeed} vertical. */
    private static void ringDirectional(ServerLevel lvl, ParticleOptions p, double cx, double cy, double cz,
                                        double radius, int points, double outSpeed, double upSpeed) {
        for (int i = 0; i < points; i++) {
            double a = (2 * Math.PI * i) / points;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            directional(lvl, p, cx + dx * radius, cy, cz + dz * radius,
                    dx * outSpeed, upSpeed, dz * outSpeed);
        }
    }

    /** One directional particle. Uses count=0 so the
     *  3-arg velocity argument actually propagates (the spread-style
     *  form randomises direction). */
    private static void directional(ServerLevel lvl, ParticleOptions p, double x, double y, double z,
                                    double vx, double vy, double vz) {
        // With count 0, sendParticles reads the three offsets as a velocity and the last argument
        // as a speed multiplier, so 1.0 keeps the velocity unchanged.
        lvl.sendParticles(p, x, y, z, 0, vx, vy, vz, 1.0);
    }

    /** Multi-particle spread emission (count &gt; 0 randomises direction). Use for
     *  trails, residue, and ambient fill where direction is unimportant. */
    private static void spread(ServerLevel lvl, ParticleOptions p, double x, double y, double z,
                               int count, double sx, double sy, double sz, double speed) {
        lvl.sendParticles(p, x, y, z, count, sx, sy, sz, speed);
    }

    private static int ringPoints(double radius) {
        // Five points per block of radius: a radius of 3 gives 15 and a radius of 6 gives 30
        // (under the cap of 40).
        return Mth.clamp((int) (radius * 5), 12, 40);
    }
}
