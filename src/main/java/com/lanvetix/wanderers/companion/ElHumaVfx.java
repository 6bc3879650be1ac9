package com.lanvetix.wanderers.companion;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * El Huma's ambient motif. The ice answers her from ABOVE: casting makes an ice spear
 * gather overhead and drop as a cluster of lances into the ground.
 *
 *   gather  — a packed-ice shaft grows downward from a point over her, lengthening as it
 *             nears release, with frost at the top + a frost marker ring at her feet that
 *             tightens as the strike converges.
 *   erupt   — lances fall across the wind-up radius: one at the centre, the rest spread
 *             in a sunflower pattern, each with its own impact.
 *   shatter — a lance bursts outward (ice shards + snow + glass crack).
 */
public final class ElHumaVfx {

    /**
     * The spear top sits this far above c.y in both gather and dropLance, so changing it moves
     * both.
     */
    private static final double LANCE_TOP = 3.6;   // how high the spear gathers
    /**
     * This is the shaft length at p = 1, and in dropLance it is also how far down the blue-ice
     * part of each lance reaches.
     */
    private static final double LANCE_LEN = 2.2;   // how long the warning column is at release

    private ElHumaVfx() {}

    /**
     * "gather": the ice SPEAR over her, forming + lengthening as it nears release.
     * {@code markRadius} is the wind-up footprint for the frost ring.
     */
    public static void gather(ServerLevel s, Vec3 c, int tick, int erupt, double markRadius) {
        // p reaches 1 when tick equals erupt, and ticks beyond that keep lengthening the shaft
        // past LANCE_LEN.
        float p = (float) tick / (float) erupt;              // 0 → 1 as the lances near
        BlockParticleOption packed = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
        double baseY = c.y + LANCE_TOP;                      // spear top anchored overhead
        double len = LANCE_LEN * p;                          // the shaft lengthens downward
        // With 0.28 steps and len 2.2 at p = 1, eight particles are drawn, at d = 0 through 1.96.
        for (double d = 0; d <= len; d += 0.28) {            // packed-ice shaft
            s.sendParticles(packed, c.x, baseY - d, c.z, 1, 0.05, 0.03, 0.05, 0);
        }
        if (tick % 2 == 0) s.sendParticles(ParticleTypes.SNOWFLAKE, c.x, baseY, c.z, 3, 0.15, 0.2, 0.15, 0.01); // frost at the top
        // ring of cold that TIGHTENS around her feet as the strike converges
        double marker = markRadius * (1.0 - p * 0.6) + 0.2;  // marker shrinks onto her
        int steps = 10;
        for (int i = 0; i < steps; i++) {
            double ang = 2 * Math.PI * i / steps + p * 1.4;
            s.sendParticles(ParticleTypes.SNOWFLAKE, c.x + Math.cos(ang) * marker, c.y - 0.9, c.z + Math.sin(ang) * marker, 1, 0, 0.02, 0, 0.01);
        }
    }

    /**
     * "erupt": several separate ice spears fall at once across the wind-up area.
     * {@code lances} spaces them out over the radius: one straight down the centre,
     * the rest scattered in a sunflower pattern, each landing its own impact.
     */
    public static void erupt(ServerLevel s, Vec3 c, double radius, int lances) {
        for (int i = 0; i < lances; i++) {
            double ox = c.x, oz = c.z;
            if (i > 0) {                                     // scatter the rest, sunflower pattern
                // 2.399963 rad is the golden angle, so successive lances never line up along the
                // same direction.
                double a = i * 2.399963;
                // The square root of the index fraction gives even coverage per area rather than
                // crowding the lances toward the rim.
                double r = radius * Math.sqrt((i + 0.5) / lances);
                ox += Math.cos(a) * r; oz += Math.sin(a) * r;
            }
            dropLance(s, ox, c.y, oz);
        }
    }

    /**
     * One spear: streaks DOWN from {@link #LANCE_TOP} above to the floor, blue ice in its
     * upper part and packed ice below, then an ice + frost impact and a glass crack.
     */
    private static void dropLance(ServerLevel s, double x, double y, double z) {
        BlockParticleOption packed = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
        BlockParticleOption blue = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState());
        double groundY = y - 0.9;                            // floor level
        // The loop can run up to 5.8, but the floor check stops it at d = 4.5 (LANCE_TOP + 0.9),
        // so the floor sets the real length.
        double fall = LANCE_LEN + LANCE_TOP;
        for (double d = 0.0; d <= fall; d += 0.25) {
            double py = y + LANCE_TOP - d;
            if (py < groundY) break;                         // stop AT the floor
            // The first 2.2 blocks of the fall are blue ice and the rest packed; count 0 gives
            // each particle a downward velocity of 1.4.
            s.sendParticles(d < LANCE_LEN ? blue : packed, x, py, z, 0, 0, -1.4, 0, 1.0);
        }
        // ice/frost impact on the floor
        s.sendParticles(packed, x, groundY + 0.2, z, 28, 0.28, 0.22, 0.28, 0.28);
        s.sendParticles(ParticleTypes.SNOWFLAKE, x, groundY + 0.3, z, 18, 0.32, 0.28, 0.32, 0.07);
        // A null player means every nearby player hears the crack, including any who caused it.
        s.playSound(null, x, groundY, z, SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.85f, 0.6f);
    }

    /** "shatter": a lance detonating outward. */
    public static void shatter(ServerLevel s, Vec3 at) {
        BlockParticleOption blue = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState());
        s.sendParticles(blue, at.x, at.y, at.z, 40, 0.35, 0.5, 0.35, 0.35);                          // blue-ice shards burst out
        s.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 25, 0.3, 0.4, 0.3, 0.12);          // the shatter cloud
        s.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.9f, 0.7f);                                                     // ice cracking open
    }
}
