package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Casts the healing skill when it is ready and a party member is hurt below the threshold.
 * When the patient is beyond reach, the healer walks toward them for a bounded stretch and
 * casts on arrival; if it cannot get there in time it backs off briefly before retrying.
 */
public class CompanionSkillGoal extends Goal {

    private final CompanionEntity companion;

    private static final double HEAL_SCAN = 20.0;
    /** Within this distance the skill is cast from where the healer stands. */
    private static final double HEAL_REACH = 8.0;
    /**
     * Allies below 80% of max health count as hurt.
     */
    private static final float HEAL_THRESHOLD = 0.80f;

    // Longest the healer walks toward a distant patient before giving up.
    private static final int MAX_APPROACH_TICKS = 100;   // 5s @ 20tps
    /** Cooldown after the pursuit is abandoned, so it doesn't retry immediately. */
    private static final int RETRY_DELAY = 60;           // 3s

    private LivingEntity patient;
    private int approachTicks;
    /**
     * Far below any tickCount, so the first canUse is never held back.
     */
    private int retryAfter = -1073741824;

    public CompanionSkillGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isSkillReady() || companion.isInteracting()) return false;
        // Blocks retries for RETRY_DELAY ticks after a pursuit ended with the skill still ready.
        if (companion.tickCount < retryAfter) return false;   // cooling off after an abandoned pursuit
        patient = worstHurtAlly();
        return patient != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!companion.isSkillReady() || companion.isInteracting()) return false;
        if (patient == null || !patient.isAlive() || !hurt(patient)) return false;
        if (patient.level() != companion.level()) return false;
        if (companion.distanceToSqr(patient) > HEAL_SCAN * HEAL_SCAN) return false;
        // Also ends when an unreachable patient sets approachTicks to the cap.
        return approachTicks < MAX_APPROACH_TICKS;
    }

    @Override
    public void start() {
        approachTicks = 0;
        tryHealOrApproach();
    }

    @Override
    public void tick() {
        tryHealOrApproach();
    }

    /** Cast if already within reach; otherwise walk toward the patient, bounded by MAX_APPROACH_TICKS. */
    private void tryHealOrApproach() {
        if (patient == null) return;
        companion.getLookControl().setLookAt(patient, 30f, 30f);
        if (companion.distanceToSqr(patient) <= HEAL_REACH * HEAL_REACH) {
            companion.getNavigation().stop();
            companion.castBakeKurage();
        } else {
            approachTicks++;
            // A failed path request ends the pursuit on the next continue check.
            if (!companion.getNavigation().moveTo(patient, 1.15)) {
                approachTicks = MAX_APPROACH_TICKS;   // unreachable — give up
            }
        }
    }

    @Override
    public void stop() {
        // If the pursuit ended without a cast, back off briefly.
        if (companion.isSkillReady()) retryAfter = companion.tickCount + RETRY_DELAY;
        patient = null;
        companion.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /** The most-hurt ally below HEAL_THRESHOLD — the healer itself, its owner, or a same-player companion. */
    private LivingEntity worstHurtAlly() {
        LivingEntity worst = null;
        // Starting at the threshold means only allies below 80% can be picked; ties keep the
        // earlier one.
        float worstFrac = HEAL_THRESHOLD;

        float selfFrac = healthFraction(companion);
        if (selfFrac < worstFrac) { worst = companion; worstFrac = selfFrac; }

        // The owner is considered only within HEAL_SCAN blocks.
        if (companion.getOwner() instanceof LivingEntity owner && owner.distanceToSqr(companion) < HEAL_SCAN * HEAL_SCAN) {
            if (owner.isAlive()) {
                float f = healthFraction(owner);
                if (f < worstFrac) { worst = owner; worstFrac = f; }
            }
        }

        List<CompanionEntity> allies = companion.level().getEntitiesOfClass(CompanionEntity.class,
                companion.getBoundingBox().inflate(HEAL_SCAN),
                a -> a != companion && a.isAlive() && companion.getOwner() != null
                        && a.distanceToSqr(companion) <= HEAL_SCAN * HEAL_SCAN
                        && companion.getOwner().equals(a.getOwner()));
        for (CompanionEntity ally : allies) {
            float f = healthFraction(ally);
            if (f < worstFrac) { worst = ally; worstFrac = f; }
        }
        return worst;
    }

    private static float healthFraction(LivingEntity e) {
        return e.getHealth() / e.getMaxHealth();
    }

    private static boolean hurt(LivingEntity e) {
        return e.isAlive() && healthFraction(e) < HEAL_THRESHOLD;
    }
}
