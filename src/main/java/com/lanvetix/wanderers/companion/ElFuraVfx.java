package com.lanvetix.wanderers.companion;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * El Fura's ambient motifs (server-side). Wind is treated as a material with an intent:
 *
 *   gather  — gale strands swirl in around her and climb from below her feet as the
 *             gather progresses, the ring tightening as it goes.
 *   sealed  — motes spread over a sphere around her; a denser, tighter CORE-tinted shell
 *             once it is closed, a looser GALE-tinted one before.
 *   burst   — the drawn air releases as an explosion, cloud and an outward shockwave ring.
 */
public final class ElFuraVfx {

    /** Pale mint core flaring to white. */
    private static final DustColorTransitionOptions CORE = new DustColorTransitionOptions(
            new Vector3f(0.86f, 1.00f, 0.92f), new Vector3f(1.00f, 1.00f, 1.00f), 1.0f);
    private static final DustColorTransitionOptions GALE = new DustColorTransitionOptions(
            new Vector3f(0.55f, 0.90f, 0.75f), new Vector3f(0.85f, 1.00f, 0.95f), 1.3f);

    private static final int STRANDS = 7;       // wind strands circling in
    private static final double RISE_FROM = 1.4; // strands climb in from below her feet

    private ElFuraVfx() {}

    /**
     * "gather": {@link #STRANDS} gale strands on a ring that sweeps around her, shrinks
     * and rises from {@link #RISE_FROM} below the centre up to it as {@code progress}
     * runs 0→1 ({@code tick / gatherEnd}, or 1 when {@code gatherEnd} is not positive).
     */
    public static void gather(ServerLevel s, Vec3 c, int tick, int gatherEnd, double radius) {
        // p is tick / gatherEnd, so ticks past gatherEnd push it above 1, tighten the ring further
        // and lift the strands above the centre. With gatherEnd 20 and tick 10, p = 0.5, which
        // gives r = radius × 0.975 and y = c.y − 0.7.
        double p = gatherEnd <= 0 ? 1.0 : (double) tick / gatherEnd;
        // At p = 1 the ring has turned 1.6π, which is 288°, so it never quite closes a full
        // revolution.
        double sweep = p * Math.PI * 1.6;
        for (int i = 0; i < STRANDS; i++) {
            double ang = 2 * Math.PI * i / STRANDS + sweep;
            double r = radius * (1.15 - 0.35 * p);             // ring tightens as the gather completes
            double y = c.y - RISE_FROM + RISE_FROM * p;       // climbs up to the centre
            double x = c.x + Math.cos(ang) * r;
            double z = c.z + Math.sin(ang) * r;
            // A count of 0 makes sendParticles treat the three offsets as a direction and the last
            // argument as speed, so each strand drifts upward instead of scattering.
            s.sendParticles(GALE, x, y, z, 0, 0.0, 0.55, 0.0, 0.5);
            s.sendParticles(ParticleTypes.CLOUD, x, y, z, 0, 0.0, 0.35, 0.0, 0.3);
        }
    }

    /**
     * "sealed": motes spread evenly over a sphere (golden-angle spiral) around her.
     * A closed shell is denser, slightly tighter and CORE-tinted; otherwise GALE-tinted
     * at the full radius.
     */
    public static void sealed(ServerLevel s, Vec3 c, double radius, boolean isGathered) {
        // A closed shell uses 22 points at 92% of the radius; an open one uses 14 at the full
        // radius.
        int points = isGathered ? 22 : 14;
        double R = isGathered ? radius * 0.92 : radius;
        for (int i = 0; i < points; i++) {
            // The +0.5 keeps t strictly inside (0, 1), so no point sits exactly on a pole.
            double t = (i + 0.5) / points;
            // π(1+√5)·i steps theta by a golden-ratio multiple of a full turn, which spreads the
            // points evenly over the sphere without clustering.
            double phi = Math.acos(1 - 2 * t), theta = Math.PI * (1 + Math.sqrt(5)) * i;
            double x = c.x + R * Math.sin(phi) * Math.cos(theta);
            double y = c.y + R * Math.cos(phi);
            double z = c.z + R * Math.sin(phi) * Math.sin(theta);
            s.sendParticles(isGathered ? CORE : GALE, x, y, z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** "burst": outward release of the drawn air. */
    public static void burst(ServerLevel s, Vec3 c, double drawRadius, double blastRadius) {
        // a sharp concussive puff + cloud at the centre, then air thrown OUTWARD on a shockwave
        s.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        s.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 90, drawRadius * .5, drawRadius * .5, drawRadius * .5, .35);
        s.sendParticles(CORE, c.x, c.y, c.z, 60, drawRadius * .6, drawRadius * .6, drawRadius * .6, 0);
        // GALE spreads by blastRadius horizontally but by drawRadius vertically, which flattens
        // the burst into a disc.
        s.sendParticles(GALE, c.x, c.y, c.z, 70, blastRadius * .4, drawRadius * .5, blastRadius * .4, 0);
        s.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 3, drawRadius * .4, .2, drawRadius * .4, 0);
        // low shockwave ring sweeping OUTWARD — the air thrown away from her
        int ring = 30;
        for (int i = 0; i < ring; i++) {
            double a = 2 * Math.PI * i / ring, cx = Math.cos(a), cz = Math.sin(a);
            // Count 0 again turns the offsets into a velocity, so each puff is thrown straight out
            // from its spot on the drawRadius ring at speed 0.6.
            s.sendParticles(ParticleTypes.POOF, c.x + cx * drawRadius, c.y - .3, c.z + cz * drawRadius, 0, cx * .9, .05, cz * .9, .6);
        }
    }
}
