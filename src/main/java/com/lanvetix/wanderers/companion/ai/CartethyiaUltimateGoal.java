/*
 * Casts Cartethyia's ultimate when her kit asks for it. The gating matches the skill goal but
 * checks neither target nor line of sight, so a null target is passed to wantsUltimate as is. Once
 * started, the goal holds through the kit's busy period and stops navigation each tick.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CartethyiaKit;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/** Casts Cartethyia's ultimate whenever her kit decides it is wanted. */
public class CartethyiaUltimateGoal extends Goal {
    private final CompanionEntity companion;

    public CartethyiaUltimateGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        CartethyiaKit kit = companion.cartethyia();
        if (kit == null || !companion.isRecruited() || companion.isInteracting()
                || companion.isSleeping() || companion.getAttackPolicy() == AttackPolicy.PASSIVE
                || companion.isCasting()) return false;
        // The ServerLevel test must come first because wantsUltimate needs the server level; on a
        // client it is never asked.
        return companion.level() instanceof ServerLevel server
                && kit.wantsUltimate(server, companion.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
        CartethyiaKit kit = companion.cartethyia();
        return kit != null && kit.isBusy();
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public void start() {
        if (companion.level() instanceof ServerLevel server) {
            companion.cartethyia().castUltimate(server);
        }
    }

    @Override
    public void tick() {
        companion.getNavigation().stop();
    }
}
