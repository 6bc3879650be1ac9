package com.lanvetix.wanderers.companion.combat;

import java.util.ArrayList;
import java.util.List;

/**
 * Battle IQ: a character's learned tactics in a fight, on a 0-100 scale.
 * Ranks are the name of her climb; TACTICS are what she actually learned to do.
 *
 * <p>Each fight is scored by {@link FightLedger} and she banks the result.
 * Every tactic unlocks at the same threshold for everyone; what differs per
 * character is where she starts and how fast she learns.
 */
public final class BattleIq {
    public static final int MAX = 100;

    private BattleIq() {}

    /** Where a character starts, out of 100, and how fast she soaks it up in a fight. */
    public record Profile(int start, float learnRate) { }

    /** Built-in starting IQ and learn rate for characters without their own profile. */
    private static final Profile DEFAULT = new Profile(10, 1.0f);

    public static Profile profileOf(String path) {
        // Takes the path with no namespace. Any unknown id gets the default of 10 IQ at a 1.0
        // learn rate.
        return switch (path) {
            case "kokomi"        -> new Profile(55, 1.0f);
            case "ram"           -> new Profile(40, 0.9f);
            case "rem"           -> new Profile(30, 1.1f);
            case "emilia"        -> new Profile(15, 1.3f);
            case "puck"          -> new Profile(45, 0.6f);
            case "furina"        -> new Profile(0,  1.5f);
            case "columbina"     -> new Profile(50, 0.8f);
            case "rose_quartz"   -> new Profile(60, 0.7f);
            case "cartethyia"    -> new Profile(35, 1.0f);
            case "harley_quinn"  -> new Profile(35, 1.2f);
            default              -> DEFAULT;
        };
    }

    /** Named climb; pure flavour, derived from the number. */
    public enum Rank {
        /**
         * Keep these in ascending min order, because rank() takes the last one reached.
         */
        NOVICE(0, "Novice", 0xFF9A9A9A),
        SEASONED(15, "Seasoned", 0xFF8FA98F),
        VETERAN(35, "Veteran", 0xFF7FB2D8),
        TACTICIAN(60, "Tactician", 0xFFB58FE0),
        MASTERMIND(85, "Mastermind", 0xFFE8C060);

        public final int min;
        public final String displayName;
        public final int color;

        Rank(int min, String displayName, int color) {
            this.min = min;
            this.displayName = displayName;
            this.color = color;
        }
    }

    /**
     * A discrete tactic she learns when she crosses its threshold. Ordered easy to
     * hard; this ordering IS the progression, and every character follows it.
     */
    public enum Tactic {
        /**
         * Thresholds must stay ascending, because next() returns the first unknown tactic in
         * declaration order.
         */
        SOFT_TARGET(15, "soft_target", "Soft Target",
                "Picks foes that die fast, not the shielded tank"),
        FALL_BACK(30, "fall_back", "Fall Back",
                "Backs off toward a healer when badly hurt"),
        SET_UP_REACTIONS(50, "set_up_reactions", "Set Up Reactions",
                "Plays toward elemental reactions with her party"),
        GOOD_TIMING(70, "good_timing", "Good Timing",
                "Saves her Ultimate for the moment it matters"),
        READ_THE_FIELD(90, "read_the_field", "Read the Field",
                "Protects the fragile, hunts the enemy's healer");

        public final int threshold;
        public final String id;
        public final String displayName;
        public final String blurb;

        Tactic(int threshold, String id, String displayName, String blurb) {
            this.threshold = threshold;
            this.id = id;
            this.displayName = displayName;
            this.blurb = blurb;
        }
    }

    public static int clamp(int iq) {
        return Math.max(0, Math.min(MAX, iq));
    }

    public static Rank rank(int iq) {
        Rank result = Rank.NOVICE;
        // A negative IQ still gives NOVICE, since its min of 0 is the starting value.
        for (Rank r : Rank.values()) if (iq >= r.min) result = r;
        return result;
    }

    public static boolean knows(int iq, Tactic tactic) {
        return iq >= tactic.threshold;
    }

    public static List<Tactic> known(int iq) {
        List<Tactic> list = new ArrayList<>();
        for (Tactic t : Tactic.values()) if (knows(iq, t)) list.add(t);
        return list;
    }

    /** The next tactic she doesn't know yet, or null once she knows them all. */
    public static Tactic next(int iq) {
        for (Tactic t : Tactic.values()) if (!knows(iq, t)) return t;
        return null;
    }

    /** Tactics newly learned by crossing from {@code before} to {@code after}. */
    public static List<Tactic> unlockedBetween(int before, int after) {
        List<Tactic> list = new ArrayList<>();
        for (Tactic t : Tactic.values()) {
            // Crossing several thresholds in one step returns them all, easiest first. If after is
            // not above before, the list is empty.
            if (before < t.threshold && after >= t.threshold) list.add(t);
        }
        return list;
    }

    /**
     * Shape a fight's raw score into IQ gain: scaled by her learn rate and
     * tapering linearly as her IQ rises, reaching zero at 120.
     */
    public static float scaledGain(float raw, int iq, float learnRate) {
        // Example: raw 2, IQ 60, rate 1.2 gives 2 × 1.2 × 0.5 = 1.2. At IQ 100 only a sixth of it
        // remains, and from IQ 120 up the gain is 0. A negative raw score comes through negative.
        return raw * learnRate * Math.max(0f, 1f - iq / 120f);
    }
}
