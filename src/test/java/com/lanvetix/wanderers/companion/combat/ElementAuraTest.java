/*
 * Checks that an aura's expiry tick is exclusive, so it is active at 99 and not at 100, and that a
 * PHYSICAL aura or NONE never reads active.
 */
package com.lanvetix.wanderers.companion.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ElementAuraTest {
    @Test
    void auraHoldsUntilItsExpiryAndPhysicalNeverHolds() {
        ElementAura hydro = new ElementAura(Element.HYDRO, 100L);
        assertTrue(hydro.isActive(99L));
        assertFalse(hydro.isActive(100L));
        assertFalse(new ElementAura(Element.PHYSICAL, 100L).isActive(0L));
        assertFalse(ElementAura.NONE.isActive(0L));
    }
}
