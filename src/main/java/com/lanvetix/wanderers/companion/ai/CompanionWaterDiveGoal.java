package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * When her leader is in the water below her, she finds a pool deep enough
 * to land in and within gliding reach, walks off the lip toward it and
 * steers toward it while she falls. The goal ends once she is in the water.
 *
 * @see CompanionWaterClimbGoal
 */
public class CompanionWaterDiveGoal extends Goal {

    /** Shallowest drop worth diving, in blocks. */
    private static final int MIN_DROP = 3;
    /** Deepest drop scanned for water, in blocks. */
    private static final int MAX_DROP = 32;
    /** Minimum confirmed water depth at the splashdown, in blocks. */
    private static final int MIN_DEPTH = 2;
    /** How far below her the leader must be for the dive to count. */
    private static final double LEADER_DROP = 2.5;
    /** Ticks between splashdown searches. */
    private static final int SEARCH_INTERVAL = 20;
    /** Ticks of diving before giving up. */
    private static final int PATIENCE = 80;
    /** Cooldown after an attempt that did not end in water. */
    private static final int FAILED_COOLDOWN = 100;
    /** Horizontal push toward the splashdown while airborne. */
    private static final double STEER = 0.06;
    /** Horizontal speed cap while steering. */
    private static final double MAX_DRIFT = 0.32;
    /** Margin applied to the simulated glide reach. */
    private static final double DRIFT_SAFETY = 0.8;
    /** Speed of the step off the lip, both forward and upward. */
    private static final double STEP_OFF = 0.24;

    private final CompanionEntity companion;
    @org.jetbrains.annotations.Nullable
    private LivingEntity leader;
    @org.jetbrains.annotations.Nullable
    private BlockPos target;
    private int nextSearch;
    private int ticks;
    private double nearestOutOfReach = -1.0;
    private double neededReach;

    public CompanionWaterDiveGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (companion.level().isClientSide() || !companion.isRecruited()) return false;
        if (companion.getCommandMode() != CommandMode.FOLLOW) return false;
        // Spirits do not dive.
        if (companion.isSpirit()) return false;
        if (companion.isDowned() || companion.isSleeping() || companion.isCasting()) return false;
        // Never dive mid-fight.
        if (companion.getTarget() != null) return false;
        if (companion.isPassenger()) return false;
        if (companion.isHoldingHands()) return false;
        if (companion.tickCount < nextSearch) return false;
        // She must start from the ground and out of water; the goal's own end condition is being
        // in water.
        if (!companion.onGround() || companion.isInWater()) return false;
        if (!(companion.getOwner() instanceof LivingEntity owner)
            || owner.level() != companion.level()) return false;
        // The leader has to be in water and at least LEADER_DROP below her.
        if (!owner.isInWater() || companion.getY() - owner.getY() < LEADER_DROP) return false;
        // Throttle the scan whether or not it finds a splashdown.
        nextSearch = companion.tickCount + SEARCH_INTERVAL;
        this.leader = owner;
        // leader is set before the search because findSplashdown scores candidates by their
        // distance to him.
        return findSplashdown();
    }

    @Override
    public boolean canContinueToUse() {
        if (target == null || ticks >= PATIENCE) return false;
        if (!companion.isAlive() || companion.isDowned()) return false;
        if (companion.isPassenger()) return false;
        // Done once she is in the water.
        return !companion.isInWater();
    }

    @Override
    public void start() {
        ticks = 0;
        companion.getNavigation().stop();
        companion.setDiving(true);
    }

    @Override
    public void stop() {
        // Landing in water earns the short cooldown; anything else counts as a failure.
        boolean delivered = companion.isInWater();
        target = null;
        leader = null;
        companion.setDiving(false);
        nextSearch = companion.tickCount + (delivered ? SEARCH_INTERVAL : FAILED_COOLDOWN);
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
        double x = target.getX() + 0.5 - companion.getX();
        double z = target.getZ() + 0.5 - companion.getZ();
        double horizontal = Math.sqrt(x * x + z * z);
        Vec3 motion = companion.getDeltaMovement();
        companion.setDiveStatus(String.format(
            java.util.Locale.ROOT,
            "t%d %s · out %.2f · y %.2f→%d · dy %.3f",
            ticks,
            companion.onGround() ? "LIP" : "FALL",
            horizontal,
            companion.getY(),
            target.getY(),
            motion.y
        ));

        // On the ground she is steered by the move control; once airborne, only her velocity is
        // edited.
        if (companion.onGround()) {
            // Still on the ground: walk toward the splashdown until the lip.
            if (horizontal > 0.05) {
                companion.getMoveControl()
                    .setWantedPosition(target.getX() + 0.5, companion.getY(), target.getZ() + 0.5, 1.0);
                // At the lip, step off with a small hop toward the splashdown.
                if (atLip(x / horizontal, z / horizontal)) {
                    companion.setDeltaMovement(x / horizontal * STEP_OFF, STEP_OFF, z / horizontal * STEP_OFF);
                    companion.hasImpulse = true;
                }
            }
            return;
        }
        // Airborne: push toward the splashdown, capping horizontal speed.
        double dvx = motion.x;
        double dvz = motion.z;
        if (horizontal > 0.05) {
            dvx += x / horizontal * STEER;
            dvz += z / horizontal * STEER;
            // The cap applies to the total horizontal speed after steering. For example, a speed
            // of 0.3 pushed by 0.06 in the same direction would reach 0.36 and is clamped to 0.32.
            double drift = Math.sqrt(dvx * dvx + dvz * dvz);
            if (drift > MAX_DRIFT) {
                dvx = dvx / drift * MAX_DRIFT;
                dvz = dvz / drift * MAX_DRIFT;
            }
        } else {
            // Above the splashdown: ease off and fall the rest of the way.
            dvx *= 0.6;
            dvz *= 0.6;
        }
        // Vertical speed is left as it is so gravity still governs the fall.
        companion.setDeltaMovement(dvx, motion.y, dvz);
    }

    /**
     * Whether the block just ahead of her feet, in the given direction, has
     * nothing to stand on.
     */
    private boolean atLip(double dirX, double dirZ) {
        Level level = companion.level();
        BlockPos underfoot = BlockPos.containing(
            companion.getX() + dirX * 0.7,
            companion.getY() - 0.2,
            companion.getZ() + dirZ * 0.7
        );
        return level.getBlockState(underfoot).getCollisionShape(level, underfoot).isEmpty();
    }

    /**
     * Horizontal distance she can glide while falling {@code drop} blocks:
     * ticks of fall under vanilla gravity (0.08) and drag (0.98), capped at
     * 200, times the drift cap and the safety margin.
     */
    private static double reachFor(double drop) {
        double vy = 0;
        int t = 0;
        // This mirrors vanilla per-tick gravity and drag. fell grows by the magnitude of vy
        // because vy is negative. The 200-tick cap bounds the loop.
        for (double fell = 0; fell < drop && t < 200; fell -= vy, t++) {
            vy = (vy - 0.08) * 0.98;
        }
        // For example, a 3-block drop takes about 8 ticks, which gives 8 × 0.32 × 0.8 ≈ 2.0 blocks
        // of reach.
        return t * MAX_DRIFT * DRIFT_SAFETY;
    }

    /** Scan radius: the glide reach from the deepest drop scanned. */
    private static final int SCAN_RADIUS = (int) Math.ceil(reachFor(MAX_DROP));

    /**
     * The splashdown to aim for: a water surface in a clear drop of
     * {@link #MIN_DROP} to {@link #MAX_DROP} blocks, at least
     * {@link #MIN_DEPTH} deep and within glide reach, scored by closeness to
     * the leader and to her. Also records the nearest pool out of reach.
     */
    private boolean findSplashdown() {
        Level level = companion.level();
        BlockPos feet = companion.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        nearestOutOfReach = -1.0;
        neededReach = 0;
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                int candidateX = feet.getX() + dx;
                int candidateZ = feet.getZ() + dz;
                // Open air at her feet and head height above the drop.
                cursor.set(candidateX, feet.getY(), candidateZ);
                if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) continue;
                cursor.set(candidateX, feet.getY() + 1, candidateZ);
                if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) continue;
                int surfaceY = Integer.MIN_VALUE;
                // The first water found going down is the surface. Any solid block before it
                // rejects this column.
                for (int y = feet.getY() - 1; y >= feet.getY() - MAX_DROP; y--) {
                    cursor.set(candidateX, y, candidateZ);
                    if (isWater(level, cursor)) {
                        surfaceY = y;
                        break;
                    }
                    // Solid ground before any water: not a clear drop.
                    if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) break;
                }
                if (surfaceY == Integer.MIN_VALUE) continue;
                if (feet.getY() - surfaceY < MIN_DROP) continue;
                int depth = 0;
                // This counts only MIN_DEPTH blocks from the surface down, so a depth of exactly 2
                // passes.
                for (int y = surfaceY; y > surfaceY - MIN_DEPTH; y--) {
                    cursor.set(candidateX, y, candidateZ);
                    if (!isWater(level, cursor)) break;
                    depth++;
                }
                if (depth < MIN_DEPTH) continue;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                double reach = reachFor(feet.getY() - surfaceY);
                if (horizontal > reach) {
                    // Out of reach: remember the nearest one for the report.
                    if (nearestOutOfReach < 0 || horizontal < nearestOutOfReach) {
                        nearestOutOfReach = horizontal;
                        neededReach = reach;
                    }
                    continue;
                }
                double toLeader = leader.distanceToSqr(
                    candidateX + 0.5, surfaceY + 0.5, candidateZ + 0.5
                );
                // Squared distance to the leader, plus half the squared horizontal distance from
                // her, so pools near him win over pools near her.
                double score = toLeader + horizontal * horizontal * 0.5;
                if (score < bestScore) {
                    bestScore = score;
                    best = new BlockPos(candidateX, surfaceY, candidateZ);
                }
            }
        }
        this.target = best;
        return best != null;
    }

    private static boolean isWater(Level level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    @Override
    public String describe() {
        if (!(companion.getOwner() instanceof LivingEntity owner)) return "no leader";
        // This sets leader for the scoring in findSplashdown, then restores leader and target so
        // a running dive keeps its splashdown.
        BlockPos savedTarget = this.target;
        LivingEntity savedLeader = this.leader;
        this.leader = owner;
        double drop = companion.getY() - owner.getY();
        boolean found = findSplashdown();
        StringBuilder sb = new StringBuilder();
        sb.append("leader ").append(String.format(java.util.Locale.ROOT, "%+.1f", drop)).append(" blocks down")
            .append(" · needs ").append(String.format(java.util.Locale.ROOT, "%.1f", LEADER_DROP))
            .append(" · he's in water ").append(owner.isInWater() ? "§ayes§r" : "§cno§r")
            .append(" · she's grounded ")
            .append(companion.onGround()
                && !companion.isInWater() ? "§ayes§r" : "§cno§r")
            .append(" · goal ")
            .append(companion.isRunningGoal(CompanionWaterDiveGoal.class) ? "§aRUNNING§r" : "§7idle§r")
            .append('\n')
            .append("  last tick: ")
            .append(companion.getDiveStatus().isEmpty()
                ? "§7(never ran)§r"
                : companion.getDiveStatus())
            .append('\n');
        if (found) {
            double fall = companion.getY() - target.getY();
            sb.append(String.format(
                java.util.Locale.ROOT,
                "  §asplashdown at %s — %.0f blocks down, glide %.1f§r",
                target.toShortString(),
                fall,
                reachFor(fall)
            ));
        } else if (nearestOutOfReach > 0) {
            sb.append(String.format(
                java.util.Locale.ROOT,
                "  §cnearest pool is %.1f blocks out; from that height she can glide %.1f§r",
                nearestOutOfReach,
                neededReach
            ));
        } else {
            sb.append("  §cno water ").append(MIN_DEPTH)
                .append("+ deep in a clear drop of ").append(MIN_DROP).append('-').append(MAX_DROP)
                .append(", within ").append(SCAN_RADIUS).append(" blocks§r");
        }
        this.target = savedTarget;
        this.leader = savedLeader;
        return sb.toString();
    }

}
