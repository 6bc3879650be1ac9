package com.lanvetix.wanderers.client.fx;

import com.lanvetix.wanderers.companion.combat.ReactionFx;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Columbina's base effects: what the client draws for her reaction kinds when her HQ kit is
 * absent or hidden. {@link #BASE_MASK} is advertised to the server in the kit's place.
 */
public final class ColumbinaFx {
    private ColumbinaFx() {}

    /** The kinds drawn here: her ripple, interference, grace, vigil and charged strike. */
    public static final long BASE_MASK = ReactionFx.Kind.COL_RIPPLE.bit() | ReactionFx.Kind.COL_INTERFERE.bit()
            | ReactionFx.Kind.COL_GRACE.bit() | ReactionFx.Kind.COL_VIGIL.bit()
            | ReactionFx.Kind.COL_CHARGED_STRIKE.bit();

    /** A plain burst of moonlit motes for one of the base kinds. */
    public static void play(ReactionFx.Kind kind, Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        RandomSource random = mc.level.random;
        int count = kind == ReactionFx.Kind.COL_CHARGED_STRIKE ? 16 : 8;
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2, r = 0.3 + random.nextDouble() * 0.9;
            mc.level.addParticle(kind == ReactionFx.Kind.COL_GRACE ? ParticleTypes.HEART : ParticleTypes.END_ROD,
                    at.x + Math.cos(a) * r, at.y + 0.2 + random.nextDouble(), at.z + Math.sin(a) * r,
                    Math.cos(a) * 0.02, 0.03, Math.sin(a) * 0.02);
        }
    }
}
