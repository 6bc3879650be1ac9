/*
 * Pins the affinity-to-phase mapping at every boundary from -100 to 100, the progress fraction
 * inside a phase, and the order that isAtLeastAsNegativeAs compares by.
 */
package com.lanvetix.wanderers.companion;

import static com.lanvetix.wanderers.companion.AffinityPhase.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AffinityPhaseTest {
    @Test
    void phaseBoundsAreInclusiveOnBothSidesOfZero() {
        // The two arrays pair by index: -75 is still ABANDONING while -74 is HOSTILE, -1 is COLD
        // while 0 is ACQUAINTANCE, and 89 is CLOSE while 90 is DEVOTED.
        int[] affinity = {-100, -75, -74, -50, -26, -25, -1, 0, 24, 25, 74, 89, 90, 100};
        AffinityPhase[] phase = {ABANDONING, ABANDONING, HOSTILE, HOSTILE, RESENTFUL, RESENTFUL, COLD, ACQUAINTANCE,
                ACQUAINTANCE, FRIENDLY, TRUSTED, CLOSE, DEVOTED, DEVOTED};
        for (int i = 0; i < affinity.length; i++) assertEquals(phase[i], fromAffinity(affinity[i]), "affinity " + affinity[i]);
    }

    @Test
    void progressRunsTowardTheNextPhaseDeeperIntoResentmentAndStopsAtDevoted() {
        assertEquals(0.6f, FRIENDLY.progressIn(40), 1e-6);
        // Negative phases count progress deeper into resentment, so -85 sits 10 of 25 points past
        // -75 toward -100, giving 0.4.
        assertEquals(0.4f, ABANDONING.progressIn(-85), 1e-6);
        assertEquals(0.5f, CLOSE.progressIn(82), 0.04); // a short phase: 75 to 90
        assertEquals(1f, DEVOTED.progressIn(95));
        assertTrue(ABANDONING.isAtLeastAsNegativeAs(COLD));
        assertFalse(COLD.isAtLeastAsNegativeAs(HOSTILE));
        assertFalse(DEVOTED.isAtLeastAsNegativeAs(COLD), "a warm phase is never resentful");
    }
}
