package com.lanvetix.wanderers.companion.stat;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * The compiled result of a stat computation: stat -> final value.
 *
 * <p>Produced by {@link #compute}, which uses additive ("extra") percent
 * summing - all {@link StatOperation#ADD_MULTIPLIED_BASE} amounts add
 * together against the same base, so three +10% items give +30%,
 * not 1.1x1.1x1.1.</p>
 *
 * <p>Immutable once built.</p>
 */
public final class StatBlock {

    /**
     * Holds one entry per StatKey after compute; the map is never exposed, which keeps the block
     * immutable.
     */
    private final EnumMap<StatKey, Double> values;

    private StatBlock(EnumMap<StatKey, Double> values) {
        this.values = values;
    }

    public double get(StatKey key) {
        return values.getOrDefault(key, key.defaultBase());
    }

    public boolean canCrit() {
        // True only above zero, so a clamped or forced 0.0 reads as unable to crit.
        return get(StatKey.CRIT_RATE) > 0.0;
    }

    /**
     * @param base      per-companion base stats.
     * @param modifiers every contribution from every source.
     * @param cannotCrit forces CRIT_RATE to 0 regardless of what
     *                  modifiers say.
     */
    public static StatBlock compute(
            Map<StatKey, Double> base,
            List<StatModifier> modifiers,
            boolean cannotCrit) {

        EnumMap<StatKey, Double> out = new EnumMap<>(StatKey.class);
        for (StatKey key : StatKey.values()) {
            // The base map may omit stats; every StatKey still gets an entry in out, so get() only
            // falls back for a block built elsewhere.
            double value = base.getOrDefault(key, key.defaultBase());

            // 1. Flat.
            for (StatModifier m : modifiers) {
                if (m.stat() == key && m.operation() == StatOperation.ADD_VALUE) {
                    value += m.amount();
                }
            }
            // 2. Additive ("extra") percent - all of it, summed, against
            //    the same base, before the total multiplier ever looks at
            //    it. This is what keeps +10% x3 at +30%.
            double afterFlat = value;
            for (StatModifier m : modifiers) {
                if (m.stat() == key && m.operation() == StatOperation.ADD_MULTIPLIED_BASE) {
                    // Each percent scales afterFlat, not the running value, so two +10% on 50 give
                    // 50 + 5 + 5 = 60, never 60.5.
                    value += afterFlat * m.amount();
                }
            }
            // 3. Total multiplier - last.
            for (StatModifier m : modifiers) {
                if (m.stat() == key && m.operation() == StatOperation.ADD_MULTIPLIED_TOTAL) {
                    // Total multipliers do compound with each other: two +10% on 60 give 60 x 1.1
                    // x 1.1 = 72.6.
                    value *= (1.0 + m.amount());
                }
            }
            out.put(key, value);
        }

        // Crit rate is a chance, not a quantity - clamp it to [0, 1].
        out.put(StatKey.CRIT_RATE, Mth.clamp(out.getOrDefault(StatKey.CRIT_RATE, 0.0), 0.0, 1.0));

        // Applied after the clamp, so cannotCrit wins over any modifier, and canCrit() then
        // returns false.
        if (cannotCrit) out.put(StatKey.CRIT_RATE, 0.0);

        return new StatBlock(out);
    }
}
