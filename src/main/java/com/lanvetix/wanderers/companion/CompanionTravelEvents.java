package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.world.DreamGate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps following companions with their player across dimensions.
 *
 * <p>Only recruited companions in {@link CommandMode#FOLLOW} that belong to the
 * player are moved: when the player changes dimension, and when the player
 * respawns in another dimension. The Dream dimension is left out both ways.</p>
 */
@EventBusSubscriber(modid = "wanderers")
public final class CompanionTravelEvents {

    /** Horizontal spread when several followers arrive at the same time. */
    private static final double ARRIVAL_SPREAD = 1.6;

    /**
     * The golden angle, in radians — successive followers are spread around the
     * player without landing on the same spoke.
     */
    private static final double GOLDEN_ANGLE = 2.399963;

    /** How far up and down we may search for a spot to stand on. */
    private static final int VERTICAL_SEARCH = 4;

    /** How many blocks below the feet are checked for ground. */
    private static final int GROUND_SEARCH = 4;

    private CompanionTravelEvents() {}

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        // Leaving the Dream or entering it moves nobody, so followers stay wherever they were.
        if (server == null) return;

        ServerLevel from = server.getLevel(event.getFrom());
        ServerLevel to = server.getLevel(event.getTo());
        if (from == null || to == null || from == to) return;

        // Followers are neither dragged into the Dream nor pulled out of it.
        if (DreamGate.DREAM.equals(event.getFrom()) || DreamGate.DREAM.equals(event.getTo())) return;

        // Only the living, recruited companions of this player that are following.
        List<CompanionEntity> left = new ArrayList<>(from.getEntities(
                EntityTypeTest.forClass(CompanionEntity.class),
                companion -> companion.isAlive()
                        && companion.isRecruited()
                        && companion.getCommandMode() == CommandMode.FOLLOW
                        && player.getUUID().equals(companion.getOwnerUUID())));

        // The list is copied before the loop, so moving companions out of the level does not
        // change the collection being iterated.
        if (left.isEmpty()) return;

        int index = 0;
        for (CompanionEntity companion : left) {
            // The golden angle is about 137.5 degrees. Follower 0 goes at 0 rad, follower 1 at
            // about 2.40 rad and follower 2 at about 4.80 rad, so no two followers share a
            // direction.
            double angle = (index++) * GOLDEN_ANGLE;
            pull(companion, to, player, angle);
        }
    }

    /**
     * When a player respawns, following companions left in any other dimension
     * (except the Dream) are brought to the player's new level.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        if (!(player.level() instanceof ServerLevel to) || DreamGate.DREAM.equals(to.dimension())) return;

        // index carries over between levels, so followers gathered from different dimensions still
        // get different angles.
        int index = 0;
        for (ServerLevel from : server.getAllLevels()) {
            if (from == to || DreamGate.DREAM.equals(from.dimension())) continue;

            List<CompanionEntity> stranded = new ArrayList<>(from.getEntities(
                    EntityTypeTest.forClass(CompanionEntity.class),
                    companion -> companion.isAlive()
                            && companion.isRecruited()
                            && companion.getCommandMode() == CommandMode.FOLLOW
                            && player.getUUID().equals(companion.getOwnerUUID())));
            for (CompanionEntity companion : stranded) {
                pull(companion, to, player, (index++) * GOLDEN_ANGLE);
            }
        }
    }

    /**
     * Brings one companion next to the leader in the destination level, at a spot
     * offset by {@code angle} that fits the companion's own bounding box, or at the
     * leader's position if no such spot is found.
     */
    public static void pull(CompanionEntity companion, ServerLevel destination, ServerPlayer leader, double angle) {
        Vec3 wanted = leader.position().add(
                Math.cos(angle) * ARRIVAL_SPREAD, 0.0, Math.sin(angle) * ARRIVAL_SPREAD);
        // The leader's own position is the fallback; it is used without being checked.
        Vec3 at = safeLanding(destination, companion,
                wanted, leader.position());

        // Drop any current path and momentum before moving.
        companion.getNavigation().stop();
        companion.setDeltaMovement(Vec3.ZERO);

        // changeDimension only applies when the level is actually different; within the same level
        // a plain teleport is used.
        if (companion.level() == destination) {
            // Same dimension: an ordinary teleport is enough.
            companion.teleportTo(at.x, at.y, at.z);
            return;
        }

        Entity moved = companion.changeDimension(new DimensionTransition(
                destination,
                at,
                Vec3.ZERO,
                leader.getYRot(),
                companion.getXRot(),
                DimensionTransition.DO_NOTHING));

        // Changing dimension may give back a new entity, so path and momentum are cleared again on
        // whatever arrived.
        if (moved instanceof CompanionEntity arrived) {
            arrived.getNavigation().stop();
            arrived.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * The closest spot to the one wanted that the companion fits on: the spot itself,
     * then alternately one step higher and one step lower. Returns {@code fallback}
     * if none is found within the search range.
     */
    public static Vec3 safeLanding(ServerLevel level, CompanionEntity companion,
                                   Vec3 wanted, Vec3 fallback) {
        // The search order is 0, +1, -1, +2, -2 and so on up to ±4, so ties favour higher spots.
        // At most 9 spots are tested.
        for (int dy = 0; dy <= VERTICAL_SEARCH; dy++) {
            Vec3 up = new Vec3(wanted.x, wanted.y + dy, wanted.z);
            if (fits(level, companion, up)) return up;
            if (dy > 0) {
                Vec3 down = new Vec3(wanted.x, wanted.y - dy, wanted.z);
                if (fits(level, companion, down)) return down;
            }
        }
        return fallback;
    }

    /** Like {@link #safeLanding}, but returns {@code null} when no spot fits. */
    public static Vec3 landingOrNull(ServerLevel level, CompanionEntity companion, Vec3 wanted) {
        return safeLanding(level, companion, wanted, null);
    }

    /** No collisions for the whole body, and solid, lava-free ground underfoot. */
    private static boolean fits(ServerLevel level, CompanionEntity companion, Vec3 at) {
        // The current box is shifted by the offset to the target, so the test uses the companion's
        // real size.
        AABB box = companion.getBoundingBox()
                .move(at.x - companion.getX(), at.y - companion.getY(), at.z - companion.getZ());
        if (!level.noCollision(companion, box)) return false;

        // A box with no collision over empty space passes the check above, so
        // there must also be ground within a few blocks under the feet.
        BlockPos under = BlockPos.containing(at.x, at.y - 0.2, at.z);
        for (int i = 0; i < GROUND_SEARCH; i++) {
            BlockState state = level.getBlockState(under.below(i));
            // Lava is checked before solidity at each depth, so lava directly above solid ground
            // still rejects the spot.
            if (state.getFluidState().is(FluidTags.LAVA)) return false;
            if (!state.getCollisionShape(level, under.below(i)).isEmpty()) return true;
        }
        return false;
    }

}
