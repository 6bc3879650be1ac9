/*
 * Checks how atLevel scales a base stat block. At level 5, health rises from 24 to 28 and attack
 * from 3 to 4 while armor stays the same. The TANK role gives 32 health but only 3.2 attack, and a
 * level below 1 or a null role adds nothing beyond the plain scaling.
 */
package com.lanvetix.wanderers.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvetix.wanderers.companion.social.CombatRole;

import org.junit.jupiter.api.Test;

class CompanionStatsTest {
    private final CompanionStats rem = new CompanionStats(24.0, 0.3, 3.0, 1.0, 0.0, 24.0);

    @Test
    void levelsGrowHealthAndAttackTanksGrowHealthFaster() {
        assertEquals(rem, rem.atLevel(1));
        assertEquals(rem, rem.atLevel(-3), "no shrinking below level 1");
        CompanionStats five = rem.atLevel(5);
        assertEquals(28.0, five.maxHealth(), 1e-9);
        assertEquals(4.0, five.attackDamage(), 1e-9);
        assertEquals(rem.armor(), five.armor(), 1e-9);
        CompanionStats tank = rem.atLevel(5, CombatRole.TANK);
        assertEquals(32.0, tank.maxHealth(), 1e-9);
        assertEquals(3.2, tank.attackDamage(), 1e-9);
        assertEquals(five, rem.atLevel(5, null));
    }
}
