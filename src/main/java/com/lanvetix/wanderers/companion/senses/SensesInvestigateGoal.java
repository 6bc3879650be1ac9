package com.lanvetix.wanderers.companion.senses;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Furina goes to have a look.
 *
 * <p>Takes a spot claimed from her senses, walks there, then looks around from it for a moment.
 * It stands down when she is casting, interacting or flying, when she gets a target, or when it
 * has run too long.
 */
public class SensesInvestigateGoal extends Goal {

    /** Give up and get back to following eventually. */
    private static final int MAX_TICKS = 20 * 8;
    /** Then stand around being thorough for a while. */
    private static final int LOOK_AROUND = 20 * 2;

    private final CompanionEntity companion;

    private Vec3 spot;
    private int ticks;
    private int arrivedAt;

    public SensesInvestigateGoal(CompanionEntity companion) {
        this.companion = companion;
        // Claiming MOVE and LOOK keeps other goals that use them from steering or turning her
        // while she investigates.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (companion.isCasting() || companion.isInteracting() || companion.isFlying()) return false;
        // The busy checks come before the claim, so a spot is never claimed while she is casting,
        // interacting or flying. Only a non-null claim starts the goal.
        spot = companion.senses().claimInvestigation();
        return spot != null;
    }

    @Override
    public void start() {
        ticks = 0;
        // -1 means she has not arrived. Arrival stores ticks, which is at least 1 by then, so the
        // two never clash.
        arrivedAt = -1;
        companion.senses().investigating = true;
        companion.getNavigation().moveTo(spot.x, spot.y, spot.z, 0.8);
    }

    @Override
    public boolean canContinueToUse() {
        if (spot == null || ticks >= MAX_TICKS) return false;
        // A fight takes priority over investigating.
        if (companion.getTarget() != null) return false;
        // Before arrival only MAX_TICKS (160) bounds the goal. After arrival it runs LOOK_AROUND
        // (40) more ticks. For example, arriving at tick 100 ends it at tick 140.
        return arrivedAt < 0 || ticks - arrivedAt < LOOK_AROUND;
    }

    @Override
    public void tick() {
        ticks++;
        if (arrivedAt < 0) {
            companion.getLookControl().setLookAt(spot.x, spot.y + 0.5, spot.z, 30.0F, 30.0F);
            // Close enough is 2.5 blocks, compared squared (6.25). Idle navigation also counts as
            // arrival, so an unreachable spot still ends in looking around.
            if (companion.position().distanceToSqr(spot) < 2.5 * 2.5
                    || companion.getNavigation().isDone()) {
                companion.getNavigation().stop();
                arrivedAt = ticks;
            }
            return;
        }
        // She is here. Look around from here, rather than at the point she is stood on.
        double a = companion.getYRot() * Math.PI / 180.0
                + Math.sin((ticks - arrivedAt) / 8.0) * 1.2;
        companion.getLookControl().setLookAt(spot.x - Math.sin(a) * 3.0, spot.y + 0.5,
                spot.z + Math.cos(a) * 3.0, 10.0F, 20.0F);
    }

    @Override
    public void stop() {
        // This runs on every exit, so the investigating flag and the spot are always cleared.
        companion.getNavigation().stop();
        companion.senses().investigating = false;
        spot = null;
    }
}
