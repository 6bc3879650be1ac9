/*
 * Runs one of Cartethyia's kit skills against a visible target. canUse checks the companion's
 * state, asks the kit for a skill and keeps the choice in a field, which start then casts on the
 * server. The goal stays active and cannot be interrupted while the kit reports busy, and it stops
 * navigation each tick so she casts in place.
 */
package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CartethyiaKit;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Casts one of Cartethyia's skills, chosen by her kit for the current target,
 * and holds her in place until the kit is no longer busy.
 */
public class CartethyiaSkillGoal extends Goal {
    private final CompanionEntity companion;
    /**
     * Written by canUse and read by start, so start relies on a preceding canUse that returned
     * true; NONE means no skill suits the target.
     */
    private CartethyiaKit.Skill chosen = CartethyiaKit.Skill.NONE;

    public CartethyiaSkillGoal(CompanionEntity companion) {
        this.companion = companion;
        // Claiming MOVE, LOOK and JUMP blocks other goals that use those controls while the cast
        // runs.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        CartethyiaKit kit = companion.cartethyia();
        if (kit == null || !companion.isRecruited() || companion.isInteracting()
                || companion.isSleeping() || companion.getAttackPolicy() == AttackPolicy.PASSIVE
                || companion.isCasting()) return false;
        // Skills are target-gated: a visible target is required.
        LivingEntity target = companion.getTarget();
        if (target == null || !companion.hasLineOfSight(target)) return false;
        chosen = kit.chooseSkill(target);
        return chosen != CartethyiaKit.Skill.NONE;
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
            // Nothing is cast on a client level, so the goal's lifetime then rests only on the
            // kit's busy state.
            companion.cartethyia().cast(chosen, server);
        }
    }

    @Override
    public void tick() {
        companion.getNavigation().stop();
    }
}
