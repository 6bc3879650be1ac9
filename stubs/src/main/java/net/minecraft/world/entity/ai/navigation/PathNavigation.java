// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Finds a path (the level's A* when the navigation has a path finder, else a straight line of nodes) and walks it:
 * each tick the next node goes to the move control; nodes are passed when the mob is close; it gives up when stuck.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected float maxDistanceToWaypoint = 0.5F;
    protected NodeEvaluator nodeEvaluator;
    @Nullable private final PathFinder pathFinder;
    @Nullable private BlockPos targetPos;
    private int reachRange;
    private boolean isStuck;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        int range = (int) (mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE) ? mob.getAttributeValue(Attributes.FOLLOW_RANGE) : 16.0) * 16;
        this.pathFinder = createPathFinder(range);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract boolean canUpdatePath();

    protected Vec3 getTempMobPos() { return mob.position(); }

    public void setCanFloat(boolean canFloat) {
        if (nodeEvaluator != null) nodeEvaluator.setCanFloat(canFloat);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        if (nodeEvaluator != null) nodeEvaluator.setCanOpenDoors(canOpenDoors);
    }

    public void setCanPassDoors(boolean canPassDoors) {
        if (nodeEvaluator != null) nodeEvaluator.setCanPassDoors(canPassDoors);
    }

    @Nullable
    public Path getPath() { return path; }

    public boolean isStuck() { return isStuck; }

    // ---- path making ----

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }

    @Nullable
    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.blockPosition()), 16, true, accuracy); }

    @Nullable
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        float range = (float) (mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE) ? mob.getAttributeValue(Attributes.FOLLOW_RANGE) : 16.0);
        return createPath(targets, regionOffset, offsetUpward, accuracy, range);
    }

    @Nullable
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || mob.getY() < level.getMinBuildHeight() || !canUpdatePath()) return null;
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        // Minecraft passes followRange alone to the path finder and uses regionOffset only to size
        // the cached block region it searches; this stub adds the offset to the range, and with no
        // path finder it builds a straight line of nodes instead.
        Path p = pathFinder != null
                ? pathFinder.findPath(level, mob, targets, followRange + regionOffset, accuracy, 1.0F)
                : straightPath(targets.iterator().next());
        if (p != null && p.getTarget() != null) {
            targetPos = p.getTarget();
            reachRange = accuracy;
            resetStuck();
        }
        return p;
    }

    /** One node per block on the straight line from the mob to the target (for navigations without a path finder). */
    protected Path straightPath(BlockPos target) {
        List<Node> nodes = new ArrayList<>();
        BlockPos from = mob.blockPosition();
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(from.distSqr(target))));
        BlockPos last = null;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos p = BlockPos.containing(from.getX() + (target.getX() - from.getX()) * t + 0.5,
                    from.getY() + (target.getY() - from.getY()) * t, from.getZ() + (target.getZ() - from.getZ()) * t + 0.5);
            if (!p.equals(last)) nodes.add(new Node(p.getX(), p.getY(), p.getZ()));
            last = p;
        }
        return new Path(nodes, target, true);
    }

    // ---- moving ----

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(createPath(x, y, z, accuracy), speed); }

    public boolean moveTo(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        return p != null && moveTo(p, speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        if (!newPath.sameAs(path)) path = newPath;
        if (isDone()) return false;
        if (path.getNodeCount() <= 0) return false;
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
        return true;
    }

    public void tick() {
        tick++;
        if (isDone()) return;
        if (canUpdatePath()) {
            followThePath();
        } else if (path != null && !path.isDone()) {
            Vec3 here = getTempMobPos(), next = path.getNextEntityPos(mob);
            if (here.y > next.y && !mob.onGround() && Math.floor(here.x) == Math.floor(next.x) && Math.floor(here.z) == Math.floor(next.z)) path.advance();
        }
        if (!isDone()) {
            // Minecraft sends a ground-adjusted height for the next position and can recompute the
            // path after nearby block changes; this stub sends the node's own y and never
            // recomputes.
            Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
        }
    }

    /** Passes the next node when the mob is close to it (or can see past it); watches for being stuck. */
    protected void followThePath() {
        Vec3 here = getTempMobPos();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        BlockPos next = path.getNextNodePos();
        double dx = Math.abs(mob.getX() - (next.getX() + 0.5)), dy = Math.abs(mob.getY() - next.getY()), dz = Math.abs(mob.getZ() - (next.getZ() + 0.5));
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0) path.advance();
        else if (canCutCorner() && shouldTargetNextNodeInDirection(here)) path.advance();
        doStuckDetection(here);
    }

    protected boolean canCutCorner() { return true; }

    private boolean shouldTargetNextNodeInDirection(Vec3 here) {
        if (path.getNextNodeIndex() + 1 >= path.getNodeCount()) return false;
        Vec3 cur = Vec3.atBottomCenterOf(path.getNextNodePos());
        if (!here.closerThan(cur, 2.0)) return false;
        Vec3 after = Vec3.atBottomCenterOf(path.getNodePos(path.getNextNodeIndex() + 1));
        Vec3 toAfter = after.subtract(cur), toHere = here.subtract(cur);
        return toAfter.dot(toHere) > 0.0 && Math.abs(after.y - here.y) < 1.0;
    }

    /** Gives up when the mob moved less than a quarter of its expected way over 100 ticks. */
    protected void doStuckDetection(Vec3 pos) {
        // Unlike Minecraft, which clears isStuck when the mob did move and also times out a node
        // it takes too long to reach, this stub only sets the flag here, and only a new path's
        // resetStuck clears it.
        if (tick - lastStuckCheck > 100) {
            float speed = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed();
            double expected = speed * 100.0F * 0.25F;
            if (pos.distanceToSqr(lastStuckCheckPos) < expected * expected) {
                isStuck = true;
                stop();
            }
            lastStuckCheck = tick;
            lastStuckCheckPos = pos;
        }
    }

    private void resetStuck() {
        isStuck = false;
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public void stop() { path = null; }

}
