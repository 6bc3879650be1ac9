package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Auto-casts Eternal Tides when the companion is recruited, the ability is
 * ready, and it is worth it: two or more harmable foes nearby, or at least one
 * foe while the owner is below 60 % health.
 */
public class CompanionEternalTidesGoal extends Goal {
    private static final int ENOUGH = 2;     // foes needed to cast on numbers alone
    private static final double NEAR = 7.0;

    private final CompanionEntity companion;

    /**
     * No flags are set, so this goal runs alongside movement and look goals.
     */
    public CompanionEternalTidesGoal(CompanionEntity companion) {
        this.companion = companion;
    }

    @Override
    public boolean canUse() {
        if (!companion.isRecruited() || !companion.isEternalTidesReady()) return false;
        if (!(companion.level() instanceof ServerLevel server)) return false;

        // Counts living entities within 7 blocks of her box that are both foes and harmable by
        // her.
        long hostiles = server.getEntitiesOfClass(LivingEntity.class, companion.getBoundingBox().inflate(NEAR),
                e -> e.isAlive() && Threat.isFoeOf(companion, e)
                        && Threat.canHarm(companion, e)).size();
        if (hostiles >= ENOUGH) return true;
        // Fewer foes, but a badly hurt owner: cast anyway.
        return hostiles >= 1 && companion.getOwner() != null
                && companion.getOwner().getHealth() < companion.getOwner().getMaxHealth() * 0.6f;
    }

    @Override
    public boolean canContinueToUse() {
        // start() casts once and the goal ends. isEternalTidesReady() gates any repeat.
        return false; // one-shot cast
    }

    @Override
    public void start() {
        companion.castEternalTides();
    }
}
