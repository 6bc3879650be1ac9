package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.companion.ColumbinaQuest;
import com.lanvetix.wanderers.entity.TeardropEntity;
import com.lanvetix.wanderers.network.DreamThoughtPayload;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a player on the Columbina quest sense a Teardrop crystal at a distance in the
 * overworld. The crystal is spawned on dry ground some way off, and while it is in
 * phase 0 a particle trail leads toward it.
 */
@EventBusSubscriber(modid = "wanderers")
public final class TeardropSensing {

    private TeardropSensing() {}

    /** Check interval, in ticks, per player (10 s). */
    private static final int SENSE_INTERVAL = 200;

    /** Chance per check that a crystal is sensed. */
    private static final float SENSE_CHANCE = 0.02f;

    /** Preferred placement distance; 0.7x and 1.25x are tried as fallbacks. */
    private static final double PLACE_DIST = 45.0;

    /** How often, in ticks, the particle trail is laid while following. */
    private static final int TRAIL_INTERVAL = 8;

    /** One tracked crystal per player; cleared when the server stops. */
    private record Tracked(java.util.UUID crystal, long spawnedAt) {}
    /**
     * Keyed by player UUID; a player has at most one entry, so at most one crystal at a time.
     */
    private static final Map<UUID, Tracked> ACTIVE = new ConcurrentHashMap<>();

    /** A missing crystal younger than this many ticks (6 min) is assumed to be merely unloaded. */
    private static final long ASSUME_ALIVE = 7200L;

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only the overworld. In other dimensions there is no trail, no expiry and no sensing.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.level().dimension() != Level.OVERWORLD) return;
        ServerLevel level = player.serverLevel();

        // If the sensed crystal still exists: no new senses, just the trail toward it.
        Tracked tracked = ACTIVE.get(player.getUUID());
        if (tracked != null) {
            // getEntity is empty both when the crystal is gone and when its chunk is unloaded,
            // hence the age check below.
            if (level.getEntity(tracked.crystal()) instanceof TeardropEntity crystal) {
                // The trail appears only in phase 0, every 8 ticks.
                if (crystal.getPhase() == 0 && level.getGameTime() % TRAIL_INTERVAL == 0) {
                    trail(level, player, crystal);
                }
                return;
            }
            // A negative age means the game clock is behind the spawn time. That entry is treated
            // as stale and dropped.
            long age = level.getGameTime() - tracked.spawnedAt();
            // Possibly just unloaded: keep waiting. Otherwise it is gone: forget.
            if (age < 0 || age >= ASSUME_ALIVE) ACTIVE.remove(player.getUUID());
            else return;
        }

        if (ColumbinaQuest.get(player) != 2) return;
        // Uses the level clock, so all players are checked on the same tick. At 2% per 200 ticks,
        // a sense takes about 8 minutes under open sky on average.
        if (level.getGameTime() % SENSE_INTERVAL != 0) return;
        // Only sense while out in the open, not underground.
        if (!level.canSeeSky(player.blockPosition())) return;
        if (player.getRandom().nextFloat() >= SENSE_CHANCE) return;
        sense(level, player);
    }

    /** Spawns the distant crystal for this player; returns success. */
    public static boolean sense(ServerLevel level, ServerPlayer player) {
        // Refuses while a crystal is tracked, including calls made from outside the tick handler.
        if (ACTIVE.containsKey(player.getUUID())) return false;
        BlockPos surface = findDryGround(level, player);
        if (surface == null) return false; // no dry ground nearby

        TeardropEntity crystal = ModEntities.TEARDROP.get().create(level);
        if (crystal == null) return false;
        crystal.moveTo(surface.getX() + 0.5, surface.getY(), surface.getZ() + 0.5, 0, 0);
        crystal.configure(player, surface.getY());
        level.addFreshEntity(crystal);
        // The spawn time starts the 6-minute grace during which a missing crystal is assumed
        // unloaded.
        ACTIVE.put(player.getUUID(), new Tracked(crystal.getUUID(), level.getGameTime()));

        DreamGate.send(player, new DreamThoughtPayload(
                "A pull, somewhere out there... the same strange energy as the woman in the dream.",
                90));
        return true;
    }

    public static void forget(ServerPlayer player) { ACTIVE.remove(player.getUUID()); }

    /** Drop all tracking when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        ACTIVE.clear();
    }

    /** Dry ground near the player, roughly the way they are facing. */
    @Nullable
    private static BlockPos findDryGround(ServerLevel level, ServerPlayer player) {
        float baseYaw = player.getYRot();
        // Tries straight ahead first, then widens to both sides, with behind the player last. That
        // is 9 angles at each of 3 distances, 27 probes.
        float[] spread = {0, 25, -25, 50, -50, 80, -80, 140, 180};
        for (double dist : new double[] {PLACE_DIST, PLACE_DIST * 0.7, PLACE_DIST * 1.25}) {
            for (float off : spread) {
                double yaw = Math.toRadians(baseYaw + off);
                // Standard yaw convention: yaw 0 gives (0, +dist), due south.
                double x = player.getX() - Math.sin(yaw) * dist;
                double z = player.getZ() + Math.cos(yaw) * dist;
                BlockPos surface = level.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        BlockPos.containing(x, player.getY(), z));
                // The heightmap gives the first free block, so the block below is the ground.
                // Water or lava there rejects the probe.
                if (level.getFluidState(surface.below()).isEmpty()) return surface;
            }
        }
        return null;
    }

    private static void trail(ServerLevel level, ServerPlayer player, Entity crystal) {
        double px = player.getX(), pz = player.getZ();
        double dx = crystal.getX() - px, dz = crystal.getZ() - pz;
        // Lays about ten particles from 12% to 92% of the way, each jittered by up to 0.3 blocks
        // and set on the surface at that point.
        for (float t = 0.12f; t <= 0.92f; t += 0.08f) {
            double x = px + dx * t + (level.random.nextDouble() - 0.5) * 0.6;
            double z = pz + dz * t + (level.random.nextDouble() - 0.5) * 0.6;
            BlockPos p = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(x, player.getY(), z));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
                    x, p.getY() + 0.15, z, 1, 0.15, 0.02, 0.15, 0);
        }
    }
}
