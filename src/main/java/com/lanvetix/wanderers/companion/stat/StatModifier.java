package com.lanvetix.wanderers.companion.stat;

/**
 * One contribution to a companion's stat block, from any source. Plain
 * data, consumed by {@link StatBlock#compute}.
 */
public record StatModifier(StatKey stat, StatOperation operation, double amount) {

    /**
     * A flat amount, added before any percent is applied, so it also grows with
     * ADD_MULTIPLIED_BASE.
     */
    public static StatModifier add(StatKey stat, double amount) {
        return new StatModifier(stat, StatOperation.ADD_VALUE, amount);
    }

    /** Additive-into-the-extra-percent-pool, summed against base with others. */
    public static StatModifier percent(StatKey stat, double fraction) {
        // Fractions, not whole percents: 0.1 means +10%.
        return new StatModifier(stat, StatOperation.ADD_MULTIPLIED_BASE, fraction);
    }

    /** The multiplicative form - applied last, to the total. */
    public static StatModifier percentTotal(StatKey stat, double fraction) {
        // Also a fraction; 0.1 multiplies the finished total by 1.1.
        return new StatModifier(stat, StatOperation.ADD_MULTIPLIED_TOTAL, fraction);
    }
}
