/*
 * Checks the element reaction table: a pair reacts the same in either order, only some elements
 * take part in swirl and crystallize, and only some elements leave an aura behind.
 */
package com.lanvetix.wanderers.companion.combat;

import static com.lanvetix.wanderers.companion.combat.Element.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvetix.wanderers.companion.combat.ElementSystem.Reaction;

import org.junit.jupiter.api.Test;

class ReactionRulesTest {
    @Test
    void pairsReactEitherWayRoundAndOnlyTheFourAurasSwirlOrCrystallize() {
        // Each row is the first element, the second element and the expected reaction; HYDRO and
        // CRYO appear in both orders to show that swapping them still gives FROZEN.
        Object[][] table = {
                {HYDRO, CRYO, Reaction.FROZEN}, {CRYO, HYDRO, Reaction.FROZEN}, {CRYO, PYRO, Reaction.MELT},
                {HYDRO, PYRO, Reaction.VAPORIZE}, {ELECTRO, CRYO, Reaction.SUPERCONDUCT}, {PYRO, ELECTRO, Reaction.OVERLOAD},
                {ELECTRO, HYDRO, Reaction.ELECTROCHARGED}, {DENDRO, PYRO, Reaction.BURNING}, {DENDRO, HYDRO, Reaction.BLOOM},
                {ELECTRO, DENDRO, Reaction.QUICKEN}, {ELECTRO, ANEMO, Reaction.SWIRL}, {PYRO, GEO, Reaction.CRYSTALLIZE}};
        for (Object[] row : table)
            assertEquals(row[2], ElementSystem.reactionBetween((Element) row[0], (Element) row[1]), row[0] + " then " + row[1]);
        // A missing reaction comes back as null: DENDRO meets neither ANEMO nor GEO, and an
        // element meeting itself gives nothing.
        assertNull(ElementSystem.reactionBetween(DENDRO, ANEMO), "dendro does not swirl");
        assertNull(ElementSystem.reactionBetween(DENDRO, GEO), "nor crystallize");
        assertNull(ElementSystem.reactionBetween(HYDRO, HYDRO));
        // Anemo never holds an aura, yet it reacts with what it meets.
        assertTrue(ElementSystem.elementsReact(ANEMO, PYRO));
        // elementsReact agrees with the table, so ANEMO with GEO and CRYO with CRYO both give
        // false.
        assertFalse(ElementSystem.elementsReact(ANEMO, GEO));
        assertFalse(ElementSystem.elementsReact(CRYO, CRYO));
        assertTrue(ElementSystem.leavesAura(DENDRO));
        assertFalse(ElementSystem.leavesAura(ANEMO) || ElementSystem.leavesAura(GEO));
    }
}
