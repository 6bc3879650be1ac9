package com.lanvetix.wanderers.companion;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Kurage's particle effects, each a function of the current step.
 *
 * Rings are built out of DIRECTIONAL particles ({@code count=0}): with a count of zero,
 * {@code sendParticles} treats the delta as the particle's velocity, so an outward ring
 * moves outward. Clouds around a point use {@code count>0} with a spread.
 */
public final class KurageVfx {
    // Shimmer: cyan → pink interpolation — the jellyfish two-tone
    private static final Vector3f CYAN = new Vector3f(0.42f, 0.82f, 1.0f);
    /**
     * Two transition options run in opposite directions so shimmer can fade either cyan to pink or
     * pink to cyan.
     */
    private static final Vector3f PINK = new Vector3f(1.0f, 0.58f, 0.86f);
    private static final DustColorTransitionOptions SHIMMER =
            new DustColorTransitionOptions(CYAN, PINK, 1.1f);
    private static final DustColorTransitionOptions SHIMMER_BACK =
            new DustColorTransitionOptions(PINK, CYAN, 1.0f);

    private KurageVfx() {}

    /**
     * Bell height sits 1.1 blocks above the entity's feet and anchors the bubble and pop effects.
     */
    private static double bellY(BakeKurageEntity e) {
        return e.getY() + 1.1D;
    }

    /** A single particle with count 0: ({vx,vy,vz}) is its velocity. */
    private static void directional(ServerLevel lvl, ParticleOptions p, double x, double y, double z,
            double vx, double vy, double vz) {
        // With count 0 the last argument multiplies the velocity; 1.0 keeps vx, vy and vz exactly
        // as given.
        lvl.sendParticles(p, x, y, z, 0, vx, vy, vz, 1.0D);
    }

    /** Cloud of {@code count} particles spread around the point. */
    private static void spread(ServerLevel lvl, ParticleOptions p, double x, double y, double z,
            int count, double sx, double sy, double sz, double speed) {
        lvl.sendParticles(p, x, y, z, count, sx, sy, sz, speed);
    }

    /**
     * A ring of {@code count} particles at {@code radius} around the center, each moving outward
     * at {@code speed} and upward at {@code upSpeed}.
     */
    private static void ringDirectional(ServerLevel lvl, ParticleOptions p, double cx, double cy,
            double cz, double radius, int count, double speed, double upSpeed) {
        for (int i = 0; i < count; i++) {
            // Points are spaced evenly around the circle. Example: count 30 puts one every 12
            // degrees.
            double angle = Math.PI * 2.0D * i / count;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            // Horizontal velocity uses the same unit direction as the offset, so each particle
            // moves straight out from the center.
            directional(lvl, p, cx + dx * radius, cy, cz + dz * radius, dx * speed, upSpeed, dz * speed);
        }
    }

    /**
     * About 5 points per block of radius, held between 12 and 40. Example: radius 2 gives 10,
     * raised to 12; radius 10 gives 40.
     */
    private static int ringPoints(double radius) {
        return Mth.clamp((int) (radius * 5.0D), 12, 40);
    }

    /**
     * Summon riser: bubbles, splash and shimmer rise from the ground, then burst into a widening
     * ground ring.
     */
    public static void summonStep(ServerLevel lvl, BakeKurageEntity e, int step, int total) {
        double cx = e.getX();
        double cz = e.getZ();
        double gy = e.getY() + 0.08D;
        // The first two thirds of the steps rise and the rest widen. Example: total 30 gives
        // gather 20. A total below 2 makes gather 0 and skips the rise.
        int gather = total * 2 / 3;
        if (step < gather) {
            float p = (float) step / (float) gather; // 0→1
            double py = e.getY() + p * 1.5D;
            spread(lvl, ParticleTypes.BUBBLE_COLUMN_UP, cx, py, cz, 8, 0.3D, 0.2D, 0.3D, 0.05D);
            spread(lvl, ParticleTypes.SPLASH, cx, py, cz, 12, 0.4D, 0.1D, 0.4D, 0.1D);
            spread(lvl, SHIMMER, cx, py, cz, 4, 0.3D, 0.2D, 0.3D, 0.02D);
        } else {
            // Progress from 0 at the blast step toward 1 at the final step; total must exceed
            // gather or this divides by zero.
            float p = (float) (step - gather) / (float) (total - gather);
            // The blast fires once, exactly on the step where the rise ends.
            if (step == gather) {
                // The blast: an outward splash ring at the ground
                ringDirectional(lvl, ParticleTypes.SPLASH, cx, gy, cz, 0.5D, 30, 0.3D, 0.1D);
                ringDirectional(lvl, SHIMMER, cx, gy, cz, 0.5D, 20, 0.25D, 0.05D);
                // And the blast pops at the bell
                spread(lvl, ParticleTypes.BUBBLE_POP, cx, bellY(e), cz, 20, 0.5D, 0.5D, 0.5D, 0.08D);
                spread(lvl, ParticleTypes.END_ROD, cx, bellY(e), cz, 5, 0.3D, 0.3D, 0.3D, 0.05D);
            }
            // Ground ring widens as the remaining steps pass.
            double ringR = 0.5D + p * 1.5D;
            // Half the points, because the ring redraws on every remaining step.
            ringDirectional(lvl, ParticleTypes.SPLASH, cx, gy, cz, ringR, ringPoints(ringR) / 2, 0.1D, 0.02D);
        }
    }

    /**
     * The heal wave: splash, shimmer and bubble rings at slightly different heights, growing out
     * to the heal radius.
     */
    public static void healWaveStep(ServerLevel lvl, BakeKurageEntity e, int step, int total) {
        double cx = e.getX();
        double cz = e.getZ();
        double gy = e.getY() + 0.08D;
        double maxR = e.getHealRadius();
        // Total must be positive; a zero total gives NaN for p and for the radius.
        float p = (float) step / (float) total;
        // Square-root easing gives quick early growth. Example: a quarter of the way through, the
        // radius is already half of maxR.
        double r = maxR * Math.sqrt(p); // the wavefront races ahead, then settles
        int points = ringPoints(r);
        ringDirectional(lvl, ParticleTypes.SPLASH, cx, gy, cz, r, points + 10, 0.25D, 0.08D);
        ringDirectional(lvl, SHIMMER, cx, gy + 0.1D, cz, r, points, 0.18D, 0.08D);
        // Bubble rings only go out on even steps, which halves their rate.
        if (step % 2 == 0) ringDirectional(lvl, ParticleTypes.BUBBLE_POP, cx, gy + 0.2D, cz, r, points / 2, 0.0D, 0.08D);
        spread(lvl, ParticleTypes.BUBBLE_COLUMN_UP, cx, bellY(e) - 0.2D, cz, 4, 0.5D, 0.2D, 0.5D, 0.06D);
        if (step == 0) spread(lvl, ParticleTypes.SPLASH, cx, gy, cz, 20, 0.5D, 0.2D, 0.5D, 0.15D);
        // Last step: a splash ring at the full heal radius
        if (step == total - 1) {
            // At least 25 points, or 6 per block of radius. Example: maxR 6 gives 36.
            ringDirectional(lvl, ParticleTypes.SPLASH, cx, gy + 0.2D, cz, maxR, Math.max(25, (int) (maxR * 6.0D)), 0.05D, 0.12D);
        }
    }

    /**
     * A healed ally gets a shimmer and splash sheet rising over their body, bubbles on top and a
     * heart above.
     */
    public static void healedTarget(ServerLevel lvl, LivingEntity t) {
        double x = t.getX();
        double y = t.getY();
        double z = t.getZ();
        double h = t.getBbHeight();
        for (int i = 0; i < 5; i++) {
            // Five layers evenly spaced from the feet (0) to the top of the box (h).
            double py = y + h * (i / 4.0D);
            spread(lvl, SHIMMER, x, py, z, 3, 0.4D, 0.1D, 0.4D, 0.02D);
            spread(lvl, ParticleTypes.SPLASH, x, py, z, 4, 0.3D, 0.1D, 0.3D, 0.05D);
        }
        spread(lvl, ParticleTypes.BUBBLE_POP, x, y + h, z, 5, 0.3D, 0.2D, 0.3D, 0.05D);
        directional(lvl, ParticleTypes.HEART, x, y + h + 0.3D, z, 0.0D, 0.05D, 0.0D);
    }

    /** Goodbye: every other step, shimmer and bubbles drift off the bell. */
    public static void dissolveStep(ServerLevel lvl, BakeKurageEntity e, int step, int total) {
        double cx = e.getX();
        double cz = e.getZ();
        double by = bellY(e);
        // This value is computed but not used.
        float p = (float) step / (float) total;
        if (step % 2 == 0) {
            // Shimmer scatters outward — a parting cloud
            spread(lvl, SHIMMER_BACK, cx, by, cz, 2, 0.3D, 0.3D, 0.3D, 0.02D);
            spread(lvl, ParticleTypes.BUBBLE_COLUMN_UP, cx, by, cz, 1, 0.4D, 0.4D, 0.4D, 0.05D);
        }
    }

    /** The moment before disappearing: a ground ring and a final splash at the bell. */
    public static void dissolveBurst(ServerLevel lvl, BakeKurageEntity e) {
        double cx = e.getX();
        double cz = e.getZ();
        double gy = e.getY() + 0.08D;
        double by = bellY(e);
        ringDirectional(lvl, ParticleTypes.SPLASH, cx, gy, cz, 0.5D, 30, 0.3D, 0.1D);
        spread(lvl, ParticleTypes.SPLASH, cx, by, cz, 40, 0.6D, 0.5D, 0.6D, 0.15D);
        spread(lvl, ParticleTypes.BUBBLE_POP, cx, by, cz, 25, 0.5D, 0.5D, 0.5D, 0.10D);
        spread(lvl, SHIMMER, cx, by, cz, 20, 0.6D, 0.6D, 0.6D, 0.05D);
    }
}
