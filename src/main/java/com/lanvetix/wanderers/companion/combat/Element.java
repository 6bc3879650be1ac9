package com.lanvetix.wanderers.companion.combat;

/**
 * The elements a hit can carry. {@code PHYSICAL} is the no-element baseline; the others leave an
 * {@link ElementAura} on the target and can react with each other in {@link ElementSystem}.
 */
public enum Element {
    /**
     * Baseline; never stored as a live aura and ignored by applyElement.
     */
    PHYSICAL,
    /**
     * Element order has no effect; reactions are chosen by pair in ElementSystem.
     */
    HYDRO,CRYO,ANEMO,PYRO,ELECTRO,GEO,DENDRO,
}
