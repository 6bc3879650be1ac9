package com.lanvetix.wanderers.companion.social;

/**
 * The ten proficiencies a companion can be naturally good (or bad) at. How good
 * is expressed by a {@link ProficiencyLevel}.
 */
public enum Proficiency {
    /**
     * Declaration order fixes ordinal() and values() order, so reordering changes anything that
     * relies on them.
     */
    FARMING("Farming"),
    FORAGING("Foraging"),
    COOKING("Cooking"),
    SCHOLARSHIP("Scholarship"),
    HOMEMAKING("Homemaking"),
    CRAFTING("Crafting"),
    FISHING("Fishing"),
    MINING("Mining"),
    TRADING("Trading"),
    ANIMAL_CARE("Animal Care");

    /** Player-facing label. */
    public final String displayName;

    Proficiency(String displayName) {
        this.displayName = displayName;
    }
}
