package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks to the nearest downed companion of the same owner and begins its rescue.
 * Only one rescuer works on a downed ally at a time.
 */
public class CompanionReviveGoal extends Goal {

    /** Search radius for downed allies. */
    private static final double SCAN = 24.0;
    /** Distance at which the rescue begins. */
    private static final double KNEEL = 2.2;
    /**
     * Ticks between path requests while walking to the ally.
     */
    private static final int REPATH = 10;

    private final CompanionEntity companion;
    private CompanionEntity fallen;
    private int repathIn;

    public CompanionReviveGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!able()) return false;
        fallen = nearestFallen();
        return fallen != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Drops out once the ally is revived, dies, or another companion takes over the rescue.
        return able() && fallen != null && fallen.isAlive()
                && fallen.isDowned() && !fallen.isRaisedBySomeoneElse(companion);
    }

    private boolean able() {
        return companion.isRecruited() && companion.hasAbility("revive")
                && companion.isAlive() && !companion.isDowned()
                && !companion.isSleeping() && !companion.isCasting();
    }

    /** The nearest downed ally of the same owner that no other companion is already raising. */
    private CompanionEntity nearestFallen() {
        LivingEntity owner = companion.getOwner();
        if (owner == null) return null;
        CompanionEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (CompanionEntity c : companion.level().getEntitiesOfClass(CompanionEntity.class,
                companion.getBoundingBox().inflate(SCAN),
                e -> e != companion && e.isAlive() && e.isDowned()
                        && owner.equals(e.getOwner()) && !e.isRaisedBySomeoneElse(companion))) {
            double d = companion.distanceToSqr(c);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    @Override
    public void start() {
        repathIn = 0;
        // Clears the target so combat goals do not pull the rescuer away.
        companion.setTarget(null);
    }

    @Override
    public void tick() {
        if (fallen == null) return;
        companion.getLookControl().setLookAt(fallen, 30f, 30f);
        double d = companion.distanceTo(fallen);
        if (d > KNEEL) {
            if (--repathIn <= 0) {
                repathIn = REPATH;
                // Path refreshes every REPATH ticks so a moving ally is followed.
                companion.getNavigation().moveTo(fallen, 1.15);
            }
            return;
        }
        companion.getNavigation().stop();
        // Start the rescue unless someone is already raising this ally.
        if (!fallen.isRaisedBy(companion) && !fallen.isRaisedBySomeoneElse(companion)) {
            fallen.beginRescue(companion);
        }
    }

    @Override
    public void stop() {
        fallen = null;
        companion.getNavigation().stop();
    }
}
