package com.lanvetix.wanderers.companion.social;

/**
 * How good a companion is at a proficiency. The weight is negative for
 * weaknesses ({@link #INEPT}, {@link #CLUMSY}) and positive for strengths.
 */
public enum ProficiencyLevel {
    /**
     * Weights skip zero, so every level is either a weakness or a strength; MASTER at 3 outweighs
     * INEPT at -2.
     */
    INEPT("Inept", -2),
    CLUMSY("Clumsy", -1),
    ADEPT("Adept", 1),
    SKILLED("Skilled", 2),
    MASTER("Master", 3);

    public final String displayName;
    public final int weight;

    ProficiencyLevel(String displayName, int weight) {
        this.displayName = displayName;
        this.weight = weight;
    }

    /** A weakness — the level's weight is below zero. */
    public boolean isNegative() {
        return weight < 0;
    }
}
