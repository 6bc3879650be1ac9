package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Whether a companion, its party or its household is <em>fighting</em> — observed from target and aggro.
 */
public final class CombatState {
    /** How near a party-mate or housemate has to be for their fight to count. */
    private static final double PARTY_RANGE = 20.0;

    private CombatState() {
    }

    /**
     * True when {@code companion} is engaging anything at all — an active target, or someone hurt them.
     */
    public static boolean fighting(CompanionEntity companion) {
        // A target the mob still holds but that has died does not count; only a live target keeps
        // the companion fighting.
        if (companion.getTarget() != null && companion.getTarget().isAlive()) return true;
        // Being hurt counts whoever did it; the foe check in fightingFoe applies only to the
        // target.
        return companion.getLastHurtByMob() != null;
    }

    /**
     * True when {@code companion} is targeting a foe, or someone hurt them.
     */
    public static boolean fightingFoe(CompanionEntity companion) {
        // Unlike fighting(), a live target only counts when Threat calls it a foe of this
        // companion.
        if (companion.getTarget() != null && companion.getTarget().isAlive()
                && Threat.isFoeOf(companion, companion.getTarget())) {
            return true;
        }
        return companion.getLastHurtByMob() != null;
    }

    /**
     * True when {@code companion} is fighting, when {@code owner} was hurt by a mob or last hurt a foe, or
     * when another of the owner's recruits nearby is fighting.
     */
    public static boolean partyFighting(CompanionEntity companion, Player owner) {
        if (fighting(companion)) return true;
        // Any mob hurting the owner counts, but the owner's own last victim only counts while it is
        // a live foe he struck within the last 100 ticks, the span after which being hurt is
        // forgotten too, so hitting a friendly mob does not start a party fight.
        LivingEntity victim = owner.getLastHurtMob();
        if (owner.getLastHurtByMob() != null
                || (victim != null && victim.isAlive() && owner.tickCount - owner.getLastHurtMobTimestamp() <= 100
                    && Threat.isFoeOf(companion, victim))) {
            return true;
        }
        // Only other recruits of the same owner near this companion; mates are tested with
        // fighting(), not partyFighting(), so the check never recurses.
        for (CompanionEntity mate : companion.level().getEntitiesOfClass(CompanionEntity.class,
                companion.getBoundingBox().inflate(PARTY_RANGE),
                c -> c != companion && c.isRecruited() && owner.equals(c.getOwner()))) {
            if (fighting(mate)) return true;
        }
        return false;
    }

    /**
     * True when {@code companion} is fighting, or another unrecruited settler of {@code baseId} nearby is.
     */
    public static boolean householdFighting(CompanionEntity companion, int baseId) {
        if (fighting(companion)) return true;
        // Recruited companions are left out even when their home base id matches.
        for (CompanionEntity mate : companion.level().getEntitiesOfClass(CompanionEntity.class,
                companion.getBoundingBox().inflate(PARTY_RANGE),
                c -> c != companion && !c.isRecruited() && c.getHomeBaseId() == baseId)) {
            if (fighting(mate)) return true;
        }
        return false;
    }
}
