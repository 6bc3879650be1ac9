package com.lanvetix.wanderers.companion;

/**
 * The named emotions a companion can be in. Each carries a player-facing colour and a
 * glyph plus two gameplay hooks: {@link #affinityMult} scales how fast she bonds while in
 * this mood, and {@link #damageMod} is a flat outgoing-damage bonus while she dwells in it.
 */
public enum Emotion {
    //                displayName   symbol  color        damageMod  affinityMult
    NEUTRAL        ("Neutral",      ".",    0xFFAAAAAA,   0.00,      1.00),
    /**
     * byOrdinal maps stored ordinals back to constants, so reordering or inserting constants
     * changes what saved values mean; new ones belong at the end.
     */
    HAPPY          ("Happy",        "*",    0xFF6CCF6C,   0.05,      1.25),
    SAD            ("Sad",          "v",    0xFF6E86C8,  -0.08,      0.70),
    ANGRY          ("Angry",        "!",    0xFFD45B5B,   0.12,      0.80),
    PLAYFUL        ("Playful",      "~",    0xFFE0A85C,   0.02,      1.15),
    CONFIDENT      ("Confident",    "^",    0xFFE0CC5C,   0.10,      1.10),
    TENSE          ("Tense",       ">",    0xFFC8804C,  -0.05,      0.85),
    BORED          ("Bored",        "-",    0xFF9A9A9A,  -0.03,      0.90),
    ENERGIZED      ("Energized",    "+",    0xFFF0E060,   0.08,      1.10),
    UNCOMFORTABLE  ("Uncomfortable","x",    0xFFB089B0,  -0.06,      0.75),
    ENCHANTED      ("Enchanted",    "<3",   0xFFE88AC0,   0.06,      1.30);

    /** Player-facing name ("Confident"). */
    public final String displayName;
    /** A short glyph for a status badge. */
    public final String symbol;
    /** ARGB colour (opaque) for the UI mood tint. */
    public final int color;
    /** Flat fraction added to outgoing damage while she dwells in this mood. */
    public final double damageMod;
    /** Tilts her bonding rate while in this mood. */
    public final double affinityMult;

    Emotion(String displayName, String symbol, int color, double damageMod, double affinityMult) {
        this.displayName = displayName;
        this.symbol = symbol;
        this.color = color;
        this.damageMod = damageMod;
        this.affinityMult = affinityMult;
    }

    /** The emotion whose ordinal is {@code ordinal}, or {@link #NEUTRAL} if out of range. */
    public static Emotion byOrdinal(int ordinal) {
        Emotion[] v = values();
        // A negative or too-large ordinal falls back to NEUTRAL rather than throwing.
        return ordinal >= 0 && ordinal < v.length ? v[ordinal] : NEUTRAL;
    }
}
