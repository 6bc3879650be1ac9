package com.lanvetix.wanderers.companion.social;

/**
 * The relationship engine's vocabulary. Traits shape how a companion gets
 * along with others, e.g. through the compatibility matrix in
 * {@link RelationCompatibility}. Each pairing is set deliberately in the
 * matrix, never derived by formula.
 *
 * <p>Most traits are plain "pair X with Y" affinities. A <em>directed</em> trait
 * ({@link #DEVOTED}, {@link #RETAINER}, {@link #MENTOR}) instead binds one
 * companion toward a single named target, and is flagged {@link #directed}.
 */
public enum SocialTrait {
    /**
     * Ordinals feed RelationCompatibility's matrix keys, so reordering is safe but growing past 64
     * constants makes keys collide.
     */
    KIND,
    JUST,
    /** Bond-bearing: devotion toward one named target. */
    DEVOTED(true),
    DUTIFUL,
    HONORABLE,
    RUTHLESS,
    /** A companion that puts themselves first. */
    SELFISH,
    PRIDEFUL,
    NOBLE,
    HUMBLE,
    ARROGANT,
    INSECURE,
    PLAYFUL,
    MISCHIEVOUS,
    THEATRICAL,
    STOIC,
    GENTLE,
    BLUNT,
    PEACEMAKER,
    INSTIGATOR,
    PROTECTIVE,
    LEADER,
    LONER,
    FREE_SPIRIT,
    TROUBLEMAKER,
    /** Bond-bearing: sworn to a single named patron. */
    RETAINER(true),
    /** Bond-bearing: aimed at a specific student. */
    MENTOR(true);

    /** True if this trait binds toward a named target rather than a spread. */
    public final boolean directed;

    SocialTrait() {
        this(false);
    }

    SocialTrait(boolean directed) {
        this.directed = directed;
    }
}
