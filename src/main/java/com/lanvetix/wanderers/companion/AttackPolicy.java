package com.lanvetix.wanderers.companion;

/**
 * Who a wanderer fights.
 * <ul>
 *   <li>{@link #PASSIVE} — never attacks</li>
 *   <li>{@link #HOSTILES} — attacks hostiles</li>
 *   <li>{@link #DEFEND} — attacks the owner's target</li>
 *   <li>{@link #BOTH} — hostiles <em>and</em> the owner's target; also the fallback for unknown ordinals</li>
 * </ul>
 */
public enum AttackPolicy {
    PASSIVE("Never attacks"),
    HOSTILES("Attacks hostiles"),
    DEFEND("Attacks your target"),
    BOTH("Hostiles & your target");

    public final String label;

    AttackPolicy(String label) {
        this.label = label;
    }

    public AttackPolicy next() {
        AttackPolicy[] values = values();
        // Wraps from BOTH back to PASSIVE.
        return values[(ordinal() + 1) % values.length];
    }

    public static AttackPolicy byOrdinal(int ordinal) {
        AttackPolicy[] values = values();
        // Out-of-range ordinals map to BOTH, so stale or corrupt saved values still fight.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BOTH;
    }
}
