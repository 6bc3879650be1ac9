package com.lanvetix.wanderers.companion.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-entity live elemental state: per-source reaction cooldowns plus the
 * Electro-Charged, Burning, Quicken and shred windows.
 *
 * <p>{@code appliedAt} holds one slot per source, so two sources keep
 * independent cooldowns.
 */
public final class ReactionState {

    /** source uuid → tick that source last applied (Reaction ICD). */
    private final Map<UUID, Long> appliedAt = new HashMap<>();

    /** Source that last applied the current aura. */
    public UUID auraBy;
    /** Tick before which this target ignores re-reactions. */
    public long reactionReadyAt;

    // --- Electro-Charged ---
    /** Tick the EC field expires. */
    public long ecUntil;
    /** Tick of the next zap. */
    public long ecNextZap;
    /** Per-zap damage + the source for attribution. */
    public float ecDamage;
    public UUID ecSource;
    /** Whether this is the Lunar-Charged variant. */
    public boolean ecLunar;
    public UUID ecMoon;

    // --- Burning ---
    /** Tick the burn expires. */
    public long burnUntil;
    /** Tick of the next burn tick. */
    public long burnNext;
    /** Damage per burn tick. */
    public float burnDamage;
    /** Source for attribution. */
    public UUID burnSource;

    // --- Quicken window ---
    /** Tick until which the target is Quickened. */
    public long quickenUntil;

    // --- Shred debuff window ---
    /** Tick the shred drops (0 = inactive). */
    public long shredUntil;

    /**
     * Claim the per-source Reaction ICD window. Returns false if this source
     * applied to this target inside {@code icdTicks}; otherwise stamps it and
     * returns true. Prunes stale entries once the map holds more than 8 sources.
     */
    public boolean tryApply(UUID source, long now, int icdTicks) {
        Long last = appliedAt.get(source);
        // Example: with icdTicks 10 and last 100, tick 109 is rejected and tick 110 is accepted. A
        // rejection does not restamp the entry, so retries never extend the window.
        if (last != null && (now - last) < icdTicks) return false;
        appliedAt.put(source, now);
        // Only the current call's icdTicks is used to judge expiry. Entries still inside that
        // window survive, so the map can stay above 8.
        if (appliedAt.size() > 8) prune(now, icdTicks);
        return true;
    }

    private void prune(long now, int icdTicks) {
        for (var it = appliedAt.values().iterator(); it.hasNext(); ) {
            // The test is the reverse of tryApply's rejection test, so dropping an entry never
            // changes a later result.
            if (now - it.next() >= icdTicks) it.remove();
        }
    }

    /** Whether the Quicken window is still open at the given tick. */
    public boolean isQuickened(long now) { return quickenUntil > now; }

    /** True while any DoT/debuff window holds. */
    public boolean busy(long now) {
        // EC and Burning still count on their expiry tick. Shred counts while shredUntil is
        // non-zero, whatever the tick.
        return ecUntil >= now || burnUntil >= now || shredUntil != 0;
    }
}
