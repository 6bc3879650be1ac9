package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Gets her up to a leader who stands higher than she does, or back to him
 * when she is adrift in water: she finds a nearby water column with a
 * standable ledge beside it, swims up the column and steps off onto the
 * ledge. The goal gives up once she stops gaining height.
 *
 * @see CompanionWaterDiveGoal
 */
public class CompanionWaterClimbGoal extends Goal {

    /** Horizontal search radius for a column, in blocks. */
    private static final int SEARCH_RADIUS = 5;
    /** Highest column counted above its base, in blocks. */
    private static final int MAX_CLIMB = 12;
    /**
     * Minimum rise that justifies a round trip into the water. A half block
     * is just the leader standing on slabs; she stays where she is.
     */
    private static final int MIN_RISE = 2;
    /**
     * Distance beyond which she counts as adrift rather than by his side
     * while she is in the water.
     */
    private static final double ADRIFT_RANGE = 4.0;
    /**
     * Checks in a row in which the leader's distance must fail to shrink
     * before she counts as stuck on land.
     */
    private static final int STUCK_SAMPLES = 2;
    /** Upward speed while rising in the column. */
    private static final double CLIMB_SPEED = 0.18;
    /** Sideways correction toward the column's centre while rising. */
    private static final double CENTRING = 0.12;
    /** Swim speed toward the column and out of it. */
    private static final double SWIM_SPEED = 0.12;
    /** Ticks between column scans. */
    private static final int SEARCH_INTERVAL = 40;
    /** Ticks of climbing before giving up. */
    private static final int PATIENCE = 200;
    /** Cooldown after an attempt that gained no height. */
    private static final int FAILED_COOLDOWN = 300;
    /**
     * Ticks before the "is she climbing at all" check starts, leaving time
     * to walk or swim to the column's foot.
     */
    private static final int NO_RISE_PATIENCE = 60;

    private final CompanionEntity companion;
    @Nullable
    private LivingEntity leader;
    /** The column, at her feet level, once found. */
    @Nullable
    private BlockPos column;
    /** A walkable block beside the column: where she steps off. */
    @Nullable
    private BlockPos exit;
    private int nextSearch;
    private int ticks;
    /** Leader distance that last counted as progress. */
    private double lastDistance = Double.MAX_VALUE;
    private int stuckSamples;
    private double startY;

    public CompanionWaterClimbGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (companion.level().isClientSide() || !companion.isRecruited()) return false;
        if (companion.getCommandMode() != CommandMode.FOLLOW) return false;
        if (companion.isDowned() || companion.isSleeping() || companion.isCasting()) return false;
        // No vertical detours mid-fight.
        if (companion.getTarget() != null) return false;
        // A rider goes where she is carried.
        if (companion.isPassenger()) return false;
        if (companion.isHoldingHands()) return false;
        if (companion.tickCount < nextSearch) return false;
        // Only the server steers her, and only toward an owner in the same level; a leader
        // elsewhere ends the check before any distance is taken.
        if (!(companion.getOwner() instanceof LivingEntity owner) || owner.level() != companion.level()) {
            return false;
        }

        // Progress counts whenever the leader gets closer than the best distance so far. A
        // distance that holds or grows counts as a stuck sample.
        double distance = companion.distanceTo(owner);
        if (distance < lastDistance) {
            lastDistance = distance;
            stuckSamples = 0;
        } else {
            lastDistance = Math.min(lastDistance, distance);
            stuckSamples++;
        }

        double rise = owner.getY() - companion.getY();
        boolean leaderUp = rise >= MIN_RISE;
        boolean falledBehind = companion.distanceToSqr(owner) > ADRIFT_RANGE * ADRIFT_RANGE;
        // In water she searches when he is at least MIN_RISE above her or more than ADRIFT_RANGE
        // away. On land she needs both the rise and STUCK_SAMPLES checks in a row without
        // progress.
        if (companion.isInWater()) {
            if (!leaderUp && !falledBehind) return false;
        } else if (!(leaderUp && stuckSamples >= STUCK_SAMPLES)) {
            return false;
        }
        // Throttle the scan whether or not it finds a column.
        nextSearch = companion.tickCount + SEARCH_INTERVAL;
        this.leader = owner;
        // leader is set even when no column is found; it is cleared again in stop or overwritten
        // on the next successful check.
        return findWayUp();
    }

    @Override
    public boolean canContinueToUse() {
        if (column == null || exit == null) return false;
        // Give up once she has had time to reach the column and still has not risen.
        if (ticks > NO_RISE_PATIENCE && companion.getY() < startY + 0.5) return false;
        if (ticks >= PATIENCE) return false;
        if (!companion.isAlive() || companion.isDowned()) return false;
        if (companion.getTarget() != null) return false;
        if (companion.isPassenger()) return false;
        // Done once she stands on the ground next to the exit.
        return !(companion.onGround() && companion.blockPosition().closerThan(exit, 1.5));
    }

    @Override
    public void start() {
        this.ticks = 0;
        this.startY = companion.getY();
        this.lastDistance = Double.MAX_VALUE;
        this.stuckSamples = 0;
        // Navigation targets the column at her own feet level, which is where findWayUp stores it.
        companion.getNavigation().moveTo(column.getX() + 0.5, column.getY(), column.getZ() + 0.5, 1.0);
    }

    @Override
    public void stop() {
        // Any height gained buys the short cooldown instead of FAILED_COOLDOWN.
        boolean rose = column != null && companion.getY() > startY + 0.5;
        this.column = null;
        this.exit = null;
        this.leader = null;
        this.nextSearch = companion.tickCount + (rose ? SEARCH_INTERVAL : FAILED_COOLDOWN);
        this.lastDistance = Double.MAX_VALUE;
        this.stuckSamples = 0;
        companion.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        if (leader != null) {
            companion.getLookControl().setLookAt(leader, 10.0f, companion.getMaxHeadXRot());
        }

        // tick assumes column and exit are set; canContinueToUse ends the goal before they can be
        // null.
        double toColumnX = column.getX() + 0.5 - companion.getX();
        double toColumnZ = column.getZ() + 0.5 - companion.getZ();
        double riserOff = Math.sqrt(toColumnX * toColumnX + toColumnZ * toColumnZ);
        // She counts as rising only while in water and within one block horizontally of the
        // column's centre; otherwise she is still approaching it.
        boolean riding =
            companion.isInWater() && riserOff < 1.0;
        companion.setClimbStatus(String.format(
            java.util.Locale.ROOT,
            "t%d %s · off %.2f · y %.2f→%d · dy %.3f",
            ticks,
            companion.getY() >= exit.getY() - 0.1
                ? "EXIT"
                : (riding ? "RISE"
                    : (companion.isInWater() ? "SWIM" : "WALK")),
            riserOff,
            companion.getY(),
            exit.getY(),
            companion.getDeltaMovement().y
        ));

        if (!riding) {
            // Within five blocks in water she is pushed directly, with a slight upward drift to
            // stay afloat. riserOff is at least 1.0 here, so the division cannot be by zero.
            if (companion.isInWater() && riserOff < 5.0) {
                // Close by in the water: swim straight to the column.
                companion.getNavigation().stop();
                companion.setDeltaMovement(
                    toColumnX / riserOff * SWIM_SPEED,
                    SWIM_SPEED * 0.6,
                    toColumnZ / riserOff * SWIM_SPEED
                );
            } else if (companion.getNavigation().isDone()) {
                companion.getNavigation().moveTo(
                    column.getX() + 0.5, column.getY(), column.getZ() + 0.5, 1.0
                );
            }
            return;
        }

        // The 0.1 margin keeps her rising until her feet are level with the exit's block, so she
        // does not stop a hair short of the lip.
        if (companion.getY() < exit.getY() - 0.1) {
            companion.getNavigation().stop();
            // Fixed upward velocity, with a pull toward the column's centre.
            double centreX = column.getX() + 0.5 - companion.getX();
            double centreZ = column.getZ() + 0.5 - companion.getZ();
            // Centring scales with her offset. For example, 0.5 blocks off the centre gives a
            // sideways speed of 0.06 against a rise of 0.18.
            companion.setDeltaMovement(centreX * CENTRING, CLIMB_SPEED, centreZ * CENTRING);
            // fallDistance is cleared while rising and at the lip so that dropping off the column
            // at the end does not count the climb as a fall.
            companion.fallDistance = 0;
            return;
        }

        companion.fallDistance = 0;

        // At exit height: swim over to the ledge, then walk onto it.
        double ledgeX = exit.getX() + 0.5 - companion.getX();
        double ledgeZ = exit.getZ() + 0.5 - companion.getZ();
        double ledgeDistance = Math.sqrt(ledgeX * ledgeX + ledgeZ * ledgeZ);
        // The 0.05 threshold keeps the normalising division away from zero once she is over the
        // ledge.
        if (companion.isInWater() && ledgeDistance > 0.05) {
            companion.getNavigation().stop();
            companion.setDeltaMovement(
                ledgeX / ledgeDistance * SWIM_SPEED,
                0.08,
                ledgeZ / ledgeDistance * SWIM_SPEED
            );
        } else if (companion.getNavigation().isDone()) {
            companion.getNavigation().moveTo(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5, 1.0);
        }
    }

    /**
     * Find a nearby water column that rises at least {@link #MIN_RISE} above
     * her feet and has a standable ledge beside it, preferring near columns
     * and low ledges. Stores the result in {@code column} and {@code exit}.
     */
    private boolean findWayUp() {
        Level level = companion.level();
        BlockPos feet = companion.blockPosition();
        BlockPos bestColumn = null;
        BlockPos bestExit = null;
        double bestCost = Double.MAX_VALUE;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                // Bases one block below, level with and above her feet are all tried, so a column
                // just beside her standing level is found.
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos base = feet.offset(dx, dy, dz);
                    if (!isWater(level, base)) continue;
                    // Follow the water up to the column's top, at most MAX_CLIMB blocks.
                    int top = base.getY();
                    // top ends on the highest water block, at most MAX_CLIMB above the base.
                    while (top - base.getY() < MAX_CLIMB
                        && isWater(level, new BlockPos(base.getX(), top + 1, base.getZ()))) {
                        top++;
                    }
                    if (top < feet.getY() + MIN_RISE) continue;
                    // On land, only ledges at least MIN_RISE above her are
                    // worth the swim.
                    int startY = companion.isInWater()
                        ? feet.getY()
                        : feet.getY() + MIN_RISE;
                    // top + 1 allows a ledge level with the air just above the water's surface.
                    // Only the lowest ledge per column is scored, because of the break below.
                    for (int exitY = startY; exitY <= top + 1; exitY++) {
                        BlockPos ledge = findLedge(level, base.getX(), exitY, base.getZ());
                        if (ledge == null) continue;
                        // Nearest first, and among equals the lower lip.
                        double cost = dx * dx + dz * dz + (exitY - feet.getY()) * 4.0;
                        if (cost < bestCost) {
                            bestCost = cost;
                            // The column is kept at her own feet level.
                            bestColumn = new BlockPos(base.getX(), feet.getY(), base.getZ());
                            bestExit = ledge;
                        }
                        break;
                    }
                }
            }
        }
        this.column = bestColumn;
        this.exit = bestExit;
        return bestColumn != null;
    }

    /** A standable block horizontally next to the column at {@code y}, or null. */
    private BlockPos findLedge(Level level, int x, int y, int z) {
        // Sides are tried in the iteration order of Direction.Plane.HORIZONTAL, and the first
        // standable one wins.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos ledge = new BlockPos(x + side.getStepX(), y, z + side.getStepZ());
            if (standable(level, ledge)) return ledge;
        }
        return null;
    }

    /**
     * Solid underfoot, room for her body and head, and not water.
     */
    private boolean standable(Level level, BlockPos pos) {
        // Standing needs a collision shape below, and empty shapes at the ledge and the block
        // above it.
        if (level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) return false;
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
            && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
            && !isWater(level, pos);
    }

    private static boolean isWater(Level level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    @Override
    public String describe() {
        if (!(companion.getOwner() instanceof LivingEntity owner)) return "no leader";
        double rise = owner.getY() - companion.getY();
        // This runs the real search only for the report, and restores column and exit afterwards,
        // so a running climb keeps its active target.
        BlockPos activeColumn = column;
        BlockPos activeExit = exit;
        boolean found = findWayUp();
        StringBuilder sb = new StringBuilder();
        sb.append("leader ").append(String.format(java.util.Locale.ROOT, "%+.1f", rise)).append(" blocks up")
            .append(" · needs ").append(MIN_RISE)
            .append(" · no-progress samples ").append(stuckSamples).append('/').append(STUCK_SAMPLES)
            .append(" · target ").append(companion.getTarget() == null ? "none" : "§ebusy§r")
            .append(" · in water ").append(companion.isInWater())
            .append(" · goal ")
            .append(companion.isRunningGoal(CompanionWaterClimbGoal.class) ? "§aRUNNING§r" : "§cidle§r")
            .append('\n')
            .append("  last tick: ")
            .append(companion.getClimbStatus().isEmpty()
                ? "§7(never ran)§r"
                : companion.getClimbStatus())
            .append('\n');
        sb.append(found
            ? "  §acolumn at " + column.toShortString() + " → ledge at " + exit.toShortString() + "§r"
            : "  §cno water column with a ledge within " + SEARCH_RADIUS + " blocks§r");
        this.column = activeColumn;
        this.exit = activeExit;
        return sb.toString();
    }

}
