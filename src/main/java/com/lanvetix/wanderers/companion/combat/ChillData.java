package com.lanvetix.wanderers.companion.combat;

/**
 * Per-entity chill state (attached via {@link com.lanvetix.wanderers.registry.ModAttachments#CHILL}).
 * A growing {@code stacks} count builds until it trips the chilling companion's freeze threshold — see
 * {@link ChillSystem} for the buildup/freeze logic.
 *
 * @param stacks      how much chill has built up (decays over time)
 * @param lastTick    game tick the entity was last chilled — used to decay {@code stacks} lazily
 * @param frozenUntil game tick when the current freeze ends. {@code <= currentTick} means not frozen.
 */
public record ChillData(int stacks, long lastTick, long frozenUntil) {

    /**
     * Zero stacks and zero lastTick: applyChill skips decay when lastTick is 0, and frozenUntil 0
     * reads as not frozen at any positive tick.
     */
    public static final ChillData EMPTY = new ChillData(0, 0L, 0L);

    /**
     * Strict comparison: on the tick equal to frozenUntil the entity is already thawed, matching
     * applyChill's now >= frozenUntil check.
     */
    public boolean isFrozen(long now) {
        return frozenUntil > now;
    }
}
