package com.lanvetix.wanderers.companion.stat;

/**
 * How a {@link StatModifier} combines with what came before it - the same
 * three primitives vanilla's own attribute system uses, reimplemented
 * here because our stat set doesn't match vanilla's one-to-one (Ability
 * Power has no vanilla equivalent).
 */
public enum StatOperation {
    /** Added straight to the base. */
    ADD_VALUE,
    /** Scaled by the post-flat value and summed with every other
     *  ADD_MULTIPLIED_BASE - contributions never compound with each
     *  other, however many sources there are. */
    ADD_MULTIPLIED_BASE,
    /** Multiplies the already-resolved base+extras total. */
    ADD_MULTIPLIED_TOTAL
}
