package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Fires her ultimate when it is ready and the situation earns it:
 * several foes close by, a strong foe, or her own health running low.
 */
public class CompanionUltimateGoal extends Goal {

    private final CompanionEntity companion;

    private static final double SCAN = 6.0;
    private static final int MIN_FOES = 2;
    private static final double STRONG_FOE_HP = 40.0;
    private static final float LOW_HEALTH = 0.40F;

    public CompanionUltimateGoal(CompanionEntity companion) {
        this.companion = companion;
        // MOVE and LOOK stop other movement and look goals while she casts.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // A target is required even though the trigger counts foes around her rather than the
        // target itself.
        if (!companion.isRecruited() || !companion.isUltimateReady() || companion.isInteracting() || companion.getTarget() == null){
            return false;
        }

        // Raiden decides for herself.
        if (RaidenKit.isHer(companion)) return RaidenKit.wantsUltimate(companion);

        List<LivingEntity> foes = companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(SCAN),
                e -> e.isAlive() && Threat.isFoeOf(companion, e));
        if (foes.isEmpty()) return false;

        // Two or more foes within 6 blocks fire the ultimate regardless of health.
        if (foes.size() >= MIN_FOES) return true;
        boolean strongFoe = foes.stream().anyMatch(m -> m.getMaxHealth() >= STRONG_FOE_HP);
        // With a max health of 20, she is in danger below 8.
        boolean sheIsInDanger = companion.getHealth() < companion.getMaxHealth() * LOW_HEALTH;
        return strongFoe || sheIsInDanger;
    }

    @Override
    public boolean canContinueToUse() {
        // Holds while she is intangible or the puppet ultimate is running.
        return companion.isIntangible() || RaidenKit.isPuppetUlt(companion);
    }

    @Override
    public void start() {
        // Raiden faces her target before casting.
        if (RaidenKit.isHer(companion)) RaidenKit.faceTarget(companion);
        companion.castUltimate();
    }

    @Override
    public void tick() {
        // Navigation is halted every tick so she stays in place while the goal holds.
        companion.getNavigation().stop();
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }
}
