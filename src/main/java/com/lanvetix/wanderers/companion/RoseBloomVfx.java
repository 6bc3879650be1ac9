package com.lanvetix.wanderers.companion;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Server-side bloom VFX: rose dust across the pocket, falling petals, and a
 * ring burst for the detonation.
 */
public final class RoseBloomVfx {
    private RoseBloomVfx() {}

    private static final Vector3f ROSE = new Vector3f(0.969f, 0.659f, 0.784f);   // #F7A8C8
    private static final Vector3f PALE = new Vector3f(1.0f, 0.878f, 0.925f);     // #FFE0EC

    /**
     * Keeps the pocket alive: the area rolls out toward its radius as {@code progress}
     * grows, and particles spawn across the rolled-out area.
     */
    public static void field(ServerLevel level, LivingEntity caster, double radius, double progress) {
        // The disc opens from a quarter of the radius at progress 0 and reaches full size at
        // progress ≈ 0.68, e.g. radius 4 at progress 0.25 gives 4 × 0.525 = 2.1.
        double open = radius * Math.min(1.0, 0.25 + progress * 1.1);
        double y = caster.getY() + 0.05;

        // the ground halo — sparse rose dust inside the rolled-out disc
        for (int i = 0; i < 6; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area; a plain random distance
            // would bunch them at the centre.
            double distance = open * Math.sqrt(level.random.nextDouble());
            double x = caster.getX() + Math.cos(angle) * distance;
            double z = caster.getZ() + Math.sin(angle) * distance;
            level.sendParticles(new DustParticleOptions(ROSE, 1.4f), x, y, z, 1, 0, 0, 0, 0);
        }

        // falling cherry petals across the pocket, a couple per call
        for (int i = 0; i < 2; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double distance = open * Math.sqrt(level.random.nextDouble());
            level.sendParticles(ParticleTypes.CHERRY_LEAVES,
                    caster.getX() + Math.cos(angle) * distance,
                    caster.getY() + 2.6 + level.random.nextDouble(),
                    caster.getZ() + Math.sin(angle) * distance,
                    1, 0, 0, 0, 0);
        }

        // an occasional glint sinking slowly
        if (level.random.nextInt(3) == 0) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            // Glints use a linear distance on purpose, so they gather toward the caster.
            double distance = open * level.random.nextDouble();
            level.sendParticles(ParticleTypes.END_ROD,
                    caster.getX() + Math.cos(angle) * distance,
                    caster.getY() + 1.6 + level.random.nextDouble() * 1.5,
                    caster.getZ() + Math.sin(angle) * distance,
                    1, 0, -0.01, 0, 0);
        }
    }

    /** The detonation — concentric rose rings plus a shower of petals, kept to the pocket's size. */
    public static void burst(ServerLevel level, LivingEntity caster, double radius) {
        double y = caster.getY(1.2);

        for (int ring = 0; ring < 3; ring++) {
            // The rings sit at 35%, 67% and 99% of the radius, each 0.25 lower than the last; the
            // middle ring is pale.
            double r = radius * (0.35 + ring * 0.32);
            // About 9 points per block of circumference radius, never fewer than 12, e.g. r = 2
            // gives 18.
            int points = (int) Math.max(12, r * 9);
            for (int i = 0; i < points; i++) {
                double angle = i * Math.PI * 2 / points;
                level.sendParticles(new DustParticleOptions(ring == 1 ? PALE : ROSE, 1.6f),
                        caster.getX() + Math.cos(angle) * r, y - ring * 0.25, caster.getZ() + Math.sin(angle) * r,
                        1, 0, 0, 0, 0);
            }
        }
        level.sendParticles(ParticleTypes.CHERRY_LEAVES, caster.getX(), y, caster.getZ(), 40, 1.2, 0.8, 1.2, 0.05);
        level.sendParticles(ParticleTypes.END_ROD, caster.getX(), y, caster.getZ(), 25, 0.6, 0.6, 0.6, 0.08);

        level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.9f);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.5f, 1.5f);
    }
}
