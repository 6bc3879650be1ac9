package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.social.CombatRole;

import org.jetbrains.annotations.Nullable;

/** The stat block a companion fights with. */
public record CompanionStats(
        double maxHealth,
        double movementSpeed,
        double attackDamage,
        double armor,
        double knockbackResistance,
        double followRange
) {
    /**
     * These are the same numbers MISSING uses.
     */
    public static final CompanionStats DEFAULT = new CompanionStats(20.0, 0.3, 2.0, 0.0, 0.0, 24.0);

    /** Each level above 1 adds +1 max health and +0.25 attack damage;
     *  levels below 1 add nothing. */
    public CompanionStats atLevel(int level) {
        // Levels of 1 or below give zero growth. Level 5 gives growth 4: health +4 and attack
        // +1.0, so the defaults become 24.0 and 3.0.
        int growth = Math.max(0, level - 1);
        return new CompanionStats(maxHealth + growth * 1.0, movementSpeed,
                attackDamage + growth * 0.25, armor, knockbackResistance, followRange);
    }

    /**
     * The TANK growth: +2 max health / +0.05 attack damage per level above 1.
     * Every other role, and a null role, uses {@link #atLevel(int)}.
     */
    public CompanionStats atLevel(int level, @Nullable CombatRole role) {
        // Every non-TANK role, and a null role, uses the plain growth.
        if (role != CombatRole.TANK) return atLevel(level);
        // Only max health and attack damage change. Level 5 gives health +8 and attack +0.2, so
        // the defaults become 28.0 and 2.2.
        int growth = Math.max(0, level - 1);
        return new CompanionStats(maxHealth + growth * 2.0, movementSpeed,
                attackDamage + growth * 0.05, armor, knockbackResistance, followRange);
    }
}
