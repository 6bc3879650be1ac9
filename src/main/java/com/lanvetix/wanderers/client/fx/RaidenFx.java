package com.lanvetix.wanderers.client.fx;

import com.lanvetix.wanderers.network.RaidenFxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Client side of {@link RaidenFxPayload}: the Raiden Shogun's effects as electro particles. Strikes
 * fall from above, cuts sweep across her facing, blinks and swaps flash in a puff, guards spark.
 */
@OnlyIn(Dist.CLIENT)
public final class RaidenFx {
    private RaidenFx() {}

    private static final DustParticleOptions ELECTRO = new DustParticleOptions(new Vector3f(0.62f, 0.4f, 1f), 1.2f);

    public static void receive(RaidenFxPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float size = p.size() > 0 ? p.size() : 1f;
        switch (p.kind()) {
            case RaidenFxPayload.EYE_STRIKE, RaidenFxPayload.PUPPET_BLAST, RaidenFxPayload.PUPPET_ULT -> {
                // A bolt from the sky, and sparks across the struck area.
                for (int i = 0; i < 12; i++) level.addParticle(ELECTRO, p.x(), p.y() + i * 0.5, p.z(), 0, 0, 0);
                burst(level, ParticleTypes.ELECTRIC_SPARK, p, size, 16);
                level.addParticle(ParticleTypes.FLASH, p.x(), p.y() + 0.5, p.z(), 0, 0, 0);
            }
            case RaidenFxPayload.MUSOU_CUT, RaidenFxPayload.MUSOU_CROSS, RaidenFxPayload.COUNTER,
                 RaidenFxPayload.BLADE, RaidenFxPayload.BLADE_FLY -> sweep(level, p, size);
            case RaidenFxPayload.BLINK_OUT, RaidenFxPayload.BLINK_IN, RaidenFxPayload.PUPPET_SWAP,
                 RaidenFxPayload.MUSOU_CHARGE, RaidenFxPayload.MUSOU_RETURN, RaidenFxPayload.RUSH -> {
                burst(level, ParticleTypes.POOF, p, 0.6f, 8);
                burst(level, ELECTRO, p, 0.8f, 10);
            }
            case RaidenFxPayload.GUARD_ON, RaidenFxPayload.GUARD_HIT -> burst(level, ParticleTypes.CRIT, p, 0.8f, 10);
            default -> burst(level, ELECTRO, p, size, 12);
        }
    }

    /** Particles thrown out in a ring of the given radius, a little above the point. */
    private static void burst(ClientLevel level, ParticleOptions type, RaidenFxPayload p, float radius, int count) {
        RandomSource random = level.random;
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2, r = radius * random.nextDouble();
            level.addParticle(type, p.x() + Math.cos(a) * r, p.y() + 0.2 + random.nextDouble(),
                    p.z() + Math.sin(a) * r, Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05);
        }
    }

    /** A cut: sweeps laid across her facing, at chest height. */
    private static void sweep(ClientLevel level, RaidenFxPayload p, float size) {
        double r = Math.toRadians(p.yaw());
        double fx = -Math.sin(r), fz = Math.cos(r);
        for (int i = -2; i <= 2; i++) {
            double s = i * 0.5 * size;
            level.addParticle(ParticleTypes.SWEEP_ATTACK, p.x() + fx * 1.2 + fz * s, p.y() + 1.0,
                    p.z() + fz * 1.2 - fx * s, 0, 0, 0);
        }
        burst(level, ELECTRO, p, size, 6);
    }
}
