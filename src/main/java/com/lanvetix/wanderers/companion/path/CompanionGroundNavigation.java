package com.lanvetix.wanderers.companion.path;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Ground pathing for recruits: they jump the small gaps real terrain has -- ravines,
 * the two-block crack in a forest floor -- instead of pathing around them.
 *
 * <p>Leap landings are reserved through {@link LeapTraffic}, so two companions do not
 * jump onto the same cell at once; a companion that may not leap yet waits at the lip.
 */
public class CompanionGroundNavigation extends GroundPathNavigation {

    /** How far past the take-off node's centre, toward the landing, a companion must
     *  be (or be blocked by a wall) before it leaps. */
    private static final double LEAP_TAKEOFF_DISTANCE = 0.1;
    /** Share of horizontal speed kept on the first grounded tick after a leap. */
    private static final double AIR_BRAKE = 0.3;

    /**
     * Null when the mob is not a companion; every leap step is then skipped and plain ground
     * navigation runs.
     */
    private final CompanionEntity companion;
    private boolean leaping;
    /** Landing cell reserved for the leap in progress. */
    private BlockPos claimedLanding;
    /** Waiting at the lip until the landing may be leapt onto. */
    private boolean holdingAtLip;
    public CompanionGroundNavigation(Mob mob, Level level) {
        super(mob, level);
        this.companion = mob instanceof CompanionEntity c ? c : null;
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        this.nodeEvaluator = new CompanionNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new CompanionPathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    /**
     * While waiting at a lip, keeps the companion where it is and damps its
     * horizontal drift.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.holdingAtLip && this.companion != null) {
            // Speed 0 with the current position as target keeps the move control from walking off
            // the lip while super.tick() still runs.
            this.mob.getMoveControl().setWantedPosition(this.mob.getX(), this.mob.getY(), this.mob.getZ(), 0.0);
            this.mob.setDeltaMovement(this.mob.getDeltaMovement().multiply(0.5, 1.0, 0.5));
        }
    }

    /** Walks leap segments itself: approaches the lip, asks for the landing, leaps,
     *  and advances the path once landed. Every other segment is walked as usual. */
    @Override
    protected void followThePath() {
        // Cleared every step; it stays set only if this step decides to wait again.
        this.holdingAtLip = false;
        // A leap leaves residual horizontal speed; drain it once grounded, before
        // the next node is walked.
        if (this.leaping && this.mob.onGround()) {
            // Runs every step while the leap flag is set and grounded, not just once, until
            // endLeap clears it.
            this.mob.setDeltaMovement(this.mob.getDeltaMovement().multiply(AIR_BRAKE, 1.0, AIR_BRAKE));
        }
        Path current = this.path;
        if (this.companion == null || current == null || current.isDone()) {
            endLeap();
            super.followThePath();
            return;
        }
        // next = the far side, prev = the take-off node.
        Node next = current.getNextNode();
        Node prev = current.getPreviousNode();
        // A leap segment is one the evaluator could only have produced as a leap: two or more
        // cells on one axis.
        boolean leap = prev != null && CompanionNodeEvaluator.isLeap(prev, next);
        if (!leap) {
            endLeap();
            super.followThePath();
            return;
        }
        Vec3 here = this.mob.position();
        // Landed when the block column matches and height is within a block, so a landing a block
        // up or down still counts.
        boolean atDest = Mth.floor(here.x) == next.x
                && Mth.floor(here.z) == next.z
                && Math.abs(here.y - next.y) < 1.0;
        if (atDest) {
            endLeap();
            // Advances by hand because the vanilla follow logic would treat the gap segment as
            // walkable.
            current.advance();
            doStuckDetection(this.getTempMobPos());
            return;
        }
        // Flag still set but not on the landing cell: the leap missed or fell short, and retrying
        // from mid-air is not attempted.
        if (this.leaping) {
            // Already leapt but not on the landing: give the path up.
            endLeap();
            this.stop();
            return;
        }
        Vec3 prevC = new Vec3(prev.x + 0.5, prev.y, prev.z + 0.5);
        Vec3 nextC = new Vec3(next.x + 0.5, next.y, next.z + 0.5);
        Vec3 fwd = nextC.subtract(prevC);
        // Projection of position past the take-off centre along the leap direction; a wall bump
        // also counts, so a blocked approach does not stall short of 0.1.
        boolean runup = here.subtract(prevC).dot(fwd.normalize()) >= LEAP_TAKEOFF_DISTANCE
                || this.mob.horizontalCollision;
        if (!runup) {
            doStuckDetection(this.getTempMobPos()); // still on the approach line
            return;
        }
        BlockPos landing = new BlockPos(next.x, next.y, next.z);
        long now = this.level.getGameTime();
        // The first call only posts an intent and returns false, so a leap always waits at least
        // one tick at the lip.
        if (!LeapTraffic.request(this.companion, landing, now)) {
            // Not our turn for this landing yet: wait at the lip.
            this.holdingAtLip = true;
            doStuckDetection(this.getTempMobPos());
            return;
        }
        // Mark the landing as in flight only once the leap actually starts; a
        // refused take-off gives the reservation back and waits.
        if (this.companion.leapToward(nextC)) {
            LeapTraffic.launched(this.companion, landing, now);
            this.claimedLanding = landing;
            this.leaping = true;
        } else {
            LeapTraffic.release(this.companion, landing);
            this.holdingAtLip = true;
        }
        doStuckDetection(this.getTempMobPos());
    }

    /** Leave the leap: drop the landing reservation and forget the leap. */
    private void endLeap() {
        // Only releases a landing this navigation launched for; an intent posted but not launched
        // is left to expire.
        if (this.claimedLanding != null && this.companion != null) {
            LeapTraffic.release(this.companion, this.claimedLanding);
        }
        this.claimedLanding = null;
        this.leaping = false;
    }

    @Override
    public void stop() {
        endLeap();
        this.holdingAtLip = false;
        super.stop();
    }

}
