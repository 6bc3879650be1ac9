package com.lanvetix.wanderers.companion;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Shattering Blow's slam. The ground answers the blow: the floor breaks into its own
 * block under her, and the crack runs outward as rings of debris to the edge of the radius.
 *
 *   burst — a heap of the floor's block thrown up at the centre, with the blast.
 *   rings — three rings of debris, the outer one dusting the rim where the blow ends.
 */
public final class ShatterVfx {

    /** Rings of debris between the centre and the rim. */
    private static final int RINGS = 3;

    private ShatterVfx() {}

    /** The slam at {@code at}: {@code block} is the floor under her, broken out to {@code radius}. */
    public static void slam(ServerLevel s, Vec3 at, double radius, BlockState block) {
        // Slamming over air (a ledge, a gap) still breaks something: stone stands in for the floor.
        BlockState floor = block.isAir() ? Blocks.STONE.defaultBlockState() : block;
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, floor);
        // the centre gives way first
        s.sendParticles(debris, at.x, at.y + 0.1, at.z, 40, 0.4, 0.2, 0.4, 0.35);
        s.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.2, at.z, 1, 0, 0, 0, 0);
        for (int ring = 1; ring <= RINGS; ring++) {
            // Rings sit at a third, two thirds and all of the radius; the outer rings hold more
            // points so the spacing stays about even, e.g. 14, 20 and 26 points.
            double r = radius * ring / RINGS;
            int steps = 8 + ring * 6;
            for (int i = 0; i < steps; i++) {
                double a = 2 * Math.PI * i / steps + ring * 0.4;
                double x = at.x + Math.cos(a) * r, z = at.z + Math.sin(a) * r;
                s.sendParticles(debris, x, at.y + 0.1, z, 3, 0.12, 0.05, 0.12, 0.15);
                // the rim: dust where the crack runs out
                if (ring == RINGS) s.sendParticles(ParticleTypes.POOF, x, at.y + 0.15, z, 1, 0.05, 0.02, 0.05, 0.02);
            }
        }
        // A null player lets everyone nearby hear it, the caster included.
        s.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 0.8f, 0.7f);
        s.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6f, 0.5f);
    }
}
