package com.lanvetix.wanderers.companion;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side particle stream from a player's eyes toward a target point,
 * sent to that player only ({@code sendParticles} with {@code force=true}).
 *
 * <p>The trail's phase is derived from {@code age} alone, so no per-player
 * state is kept on the server.
 */
public final class AstrolabeVfx {
    /** Distance a mote travels before its cycle restarts. */
    private static final double REACH = 20.0;
    /** Blocks per tick. */
    private static final double SPEED = 0.9;
    private static final int MOTES = 4;
    private static final int TAIL = 4;

    private AstrolabeVfx() {
    }

    /**
     * One frame of the stream: motes travel horizontally from just below the
     * player's eyes toward the target, each a colour-to-white dust head with a
     * jittered white-to-colour tail, rising slightly with distance; END_ROD
     * flashes mark every third step of a head.
     */
    public static void stream(ServerPlayer player, Vec3 target, int colour, int age) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // 0.4 below the eyes so motes do not block the player's view.
        Vec3 from = player.getEyePosition().subtract(0.0, 0.4, 0.0);
        Vec3 flat = new Vec3(target.x - from.x, 0.0, target.z - from.z);
        // Target almost straight above or below gives no horizontal direction to normalize.
        if (flat.lengthSqr() < 1.0e-4) {
            return;
        }
        Vec3 dir = flat.normalize();
        // 20 / 0.9 rounds up to 23 ticks per cycle.
        int cycle = (int) Math.ceil(REACH / SPEED);
        Vector3f hers = rgb(colour);
        DustColorTransitionOptions head =
                new DustColorTransitionOptions(hers, new Vector3f(1.0f, 1.0f, 1.0f), 1.2f);
        DustColorTransitionOptions tail =
                new DustColorTransitionOptions(new Vector3f(1.0f, 1.0f, 1.0f), hers, 0.7f);

        for (int mote = 0; mote < MOTES; mote++) {
            // Motes are spaced 23 / 4 = 5 ticks apart in phase, so the last gap is 8.
            int phase = (age + mote * (cycle / MOTES)) % cycle;
            for (int back = 0; back < TAIL; back++) {
                int step = phase - back;
                // Tail steps before the cycle start are skipped rather than wrapping.
                if (step < 0) {
                    continue;
                }
                double travelled = step * SPEED;
                Vec3 at = from.add(dir.scale(travelled));
                // Rises 0.05 per block, capped at 1.5, which 20 blocks of reach never hits (1.0).
                double lift = Math.min(1.5, travelled * 0.05);
                boolean isHead = back == 0;
                double spread = isHead ? 0.0 : 0.06 * back;
                // Sent to this player only; force=true shows it beyond normal particle range.
                level.sendParticles(player,
                        isHead ? head : tail,
                        true,
                        at.x + jitter(player, spread), at.y + lift + jitter(player, spread * 0.5), at.z + jitter(player, spread),
                        1, 0.0, 0.0, 0.0, 0.0);
                if (isHead && step % 3 == 0) {
                    level.sendParticles(player, ParticleTypes.END_ROD, true,
                            at.x, at.y + lift, at.z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    /** Random offset within {@code spread}, centred on zero. */
    private static double jitter(ServerPlayer player, double spread) {
        // Range is -spread/2 to +spread/2.
        return spread == 0.0 ? 0.0 : (player.getRandom().nextDouble() - 0.5) * spread;
    }

    /** Packed {@code 0xRRGGBB} to a dust colour. */
    private static Vector3f rgb(int colour) {
        return new Vector3f(
                ((colour >> 16) & 0xFF) / 255.0f,
                ((colour >> 8) & 0xFF) / 255.0f,
                (colour & 0xFF) / 255.0f);
    }
}
