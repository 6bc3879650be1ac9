package com.lanvetix.wanderers.companion.stat;

import java.util.Map;

/**
 * The part of a companion that does not recalculate: which stat she scales
 * with, whether she can crit, and the numbers she was given before any
 * modifier touched them.
 *
 * <p>Kept apart from {@link StatBlock}. A {@link StatBlock} is
 * <i>derived</i> - {@link StatBlock#compute} builds a fresh one each time.
 * If identity lived inside it, every recompute would have to copy it across.</p>
 */
public record CompanionIdentity(
        StatKey scalesWith,
        boolean cannotCrit,
        Map<StatKey, Double> baseOverrides) {

    /** The default: scales on Attack Damage, and can crit like anything else. */
    public static final CompanionIdentity DEFAULT =
            new CompanionIdentity(StatKey.ATTACK_DAMAGE, false, Map.of());

    /** What this companion starts with for a given stat, before any modifier touches it. */
    public double base(StatKey key) {
        // A key missing from baseOverrides falls back to the stat's own default, so an empty map
        // gives the stock numbers; an override of 0 is kept as 0, not replaced.
        return baseOverrides.getOrDefault(key, key.defaultBase());
    }
}
