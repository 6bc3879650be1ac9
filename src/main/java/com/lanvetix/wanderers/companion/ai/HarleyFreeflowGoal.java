package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.HarleyApproach;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Harley's own fighting goal, driven by {@link HarleyKit}: runs while she fights
 * as herself and has a valid target, trying her abilities in priority order each
 * tick before falling back to chasing the foe.
 */
public class HarleyFreeflowGoal extends Goal {
    private static final double CHASE_SPEED = 1.35;

    private final CompanionEntity companion;
    private int repath;

    public HarleyFreeflowGoal(CompanionEntity companion) {
        this.companion = companion;
        // Claiming MOVE and LOOK keeps other goals that need either flag from running alongside
        // this one.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean valid(LivingEntity t) {
        // Every condition is checked again each tick through canContinueToUse, so going passive,
        // being downed, sleeping, interacting or traversing ends the fight unless a move is still
        // in progress.
        return t != null && t.isAlive() && t != companion.getOwner()
                && companion.getAttackPolicy() != AttackPolicy.PASSIVE
                && !companion.isInteracting() && !companion.isSleeping()
                && !companion.isDowned() && !companion.traversal().active();
    }

    @Override
    public boolean canUse() {
        return HarleyKit.isHer(companion) && HarleyKit.fightsAsHerself(companion)
                && valid(companion.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps running through a move in progress even if the target is no longer valid.
        return HarleyKit.isHer(companion) && (valid(companion.getTarget())
                || HarleyKit.busy(companion));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Runs tick() every game tick, so repath counts real ticks and the ability checks are
        // never skipped.
        return true;
    }

    @Override
    public void stop() {
        // Without this she keeps walking the last chase path after the goal ends.
        companion.getNavigation().stop();
        companion.setSprinting(false);
    }

    @Override
    public void tick() {
        LivingEntity foe = companion.getTarget();
        if (foe == null || !foe.isAlive()) return;
        // While an approach is active it owns her movement and looking, so nothing below runs.
        if (HarleyApproach.active(companion)) return;
        companion.getLookControl().setLookAt(foe, 60f, 60f);

        // The checks below go in priority order, and each returns once it acts, so at most one
        // ability fires per tick.
        if (HarleyKit.castDetonate(companion)) return;
        if (HarleyKit.busy(companion)) { HarleyKit.strike(companion, foe); return; } // mid-move: only strike

        // Only a living owner counts; one with 20 max health is hurt below 10.
        boolean leaderHurt = companion.getOwner() instanceof LivingEntity o
                && o.getHealth() < o.getMaxHealth() * 0.5f;
        // Ultimate: when two or more foes are close or her leader is below half health.
        if (HarleyKit.ultimateReady(companion) && (HarleyKit.foesAround(companion, 8.0) >= 2 || leaderHurt)
                && HarleyKit.castMayhem(companion)) return;

        if (HarleyKit.gasReady(companion)) {
            // Gas only where at least two foes are bunched together.
            var crowd = HarleyKit.crowdCentre(companion, 10.0);
            if (crowd != null && countAround(crowd) >= 2 && HarleyKit.castGas(companion, crowd)) return;
        }

        // Drop attack on a foe that hasn't noticed her yet.
        if (HarleyKit.unaware(companion, foe) && HarleyKit.canDropOn(companion, foe)
                && HarleyKit.dropAttack(companion, foe)) return;

        // Measured only after the earlier casts, which don't use the distance.
        double d = companion.distanceTo(foe);
        // At least one foe is coming at her or her side.
        if (HarleyKit.jackReady(companion) && comingAtUs() >= 1 && HarleyKit.castJack(companion)) return;
        // Snare a foe at mid range that she can see.
        if (d > 6 && d < 14 && companion.hasLineOfSight(foe)
                && HarleyKit.castSnare(companion, foe)) return;
        if (HarleyKit.tryAerial(companion, foe)) return;

        if (HarleyKit.strike(companion, foe)) return;

        if (d < 3) HarleyKit.faceFoe(companion, foe);
        // repath starts at 0, so the first tick paths at once and then every 6 ticks. Sprinting is
        // only updated on a repath.
        if (--repath <= 0) {
            repath = 6;
            companion.getNavigation().moveTo(foe, CHASE_SPEED);
            companion.setSprinting(d > 4);
        }
    }

    /** Foes within 12 blocks, but farther than 4, that are targeting her or someone on her side. */
    private int comingAtUs() {
        UUID mine = Threat.sideOf(companion);
        int n = 0;
        for (Mob m : companion.level().getEntitiesOfClass(
                Mob.class, companion.getBoundingBox().inflate(12),
                mob -> mob.isAlive() && Threat.isFoeOf(companion, mob))) {
            double d = companion.distanceTo(m);
            var aim = m.getTarget();
            // Foes within 4 blocks are already on her and don't count. If she has no side, only
            // foes aiming at her count.
            if (d > 4 && aim != null && (aim == companion || (mine != null && mine.equals(Threat.sideOf(aim))))) n++;
        }
        return n;
    }

    /** Living foes of hers around the given entity — what her gas would catch. */
    private int countAround(LivingEntity centre) {
        // Inflating the box by 4.75 gives a box, not a sphere, and it includes the centre itself
        // when it is a foe.
        return centre.level().getEntitiesOfClass(LivingEntity.class, centre.getBoundingBox().inflate(4.75),
                e -> e.isAlive() && Threat.isFoeOf(companion, e)).size();
    }
}
