package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Casts the Oni form when the fight turns dangerous enough to warrant it: a crowd of foes nearby,
 * a strong foe near at hand, or the companion himself running low on health.
 */
public class CompanionOniGoal extends Goal {

    private final CompanionEntity companion;

    /** How far out the companion looks for foes when weighing Oni form. */
    private static final double SCAN = 8.0;
    /** A crowd this large is danger enough, whatever its health. */
    private static final int MIN_FOES = 3;
    /** A foe with at least this much max HP is a "strong foe". */
    private static final double STRONG_FOE_HP = 40.0;
    /** Below this fraction of max HP the companion is losing the fight. */
    private static final float LOW_HEALTH = 0.5F;

    public CompanionOniGoal(CompanionEntity companion) {
        this.companion = companion;
        // MOVE and LOOK keep other movement and looking goals from running while the cast holds
        // him.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // A cast already underway must be driven to the end.
        if (companion.isOniTransforming()) return true;

        // This gate sits below the transforming check, so a cast already running keeps going even
        // after readiness or recruitment drops.
        if (!companion.isRecruited() || !companion.isOniReady()) return false;

        if (companion.isInteracting()) return false;

        // Only when there is an enemy in the fight.
        if (companion.getTarget() == null) return false;

        // The scan is a box grown 8 blocks on each side, not a sphere, so foes at the corners
        // count from farther than 8 blocks.
        List<LivingEntity> foes = companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(SCAN), e -> e.isAlive() && Threat.isFoeOf(companion, e));
        if (foes.isEmpty()) return false;

        boolean crowd = foes.size() >= MIN_FOES;
        // This tests max HP, not current HP, so a nearly dead foe with 40 max HP still counts as
        // strong.
        boolean strongFoeNear = foes.stream().anyMatch(m -> m.getMaxHealth() >= STRONG_FOE_HP);
        // With 40 max HP, he is low below 20.
        boolean lowHealth = companion.getHealth() < companion.getMaxHealth() * LOW_HEALTH;

        return crowd || strongFoeNear || lowHealth;
    }

    @Override
    public boolean canContinueToUse() {
        // Held only while the transform runs. Once it ends, the goal drops.
        return companion.isOniTransforming();
    }

    @Override
    public boolean isInterruptable() {
        return false; // let the transform run its course
    }

    @Override
    public void start() {
        companion.castOniForm();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true; // tick() below must run every tick to hold him planted
    }

    @Override
    public void tick() {
        // Hold still while transforming.
        companion.getNavigation().stop();
    }
}
