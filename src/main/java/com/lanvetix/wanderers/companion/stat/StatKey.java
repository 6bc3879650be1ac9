package com.lanvetix.wanderers.companion.stat;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * The stats a companion set can grant.
 *
 * <p>Six of these are backed by vanilla {@link Attributes}. The other four
 * have no vanilla home: Ability Power, Healing Power and both crit stats.</p>
 */
public enum StatKey {

    // --- vanilla-backed ---

    MAX_HEALTH         ("Max Health",          false, 0,   Attributes.MAX_HEALTH),
    /**
     * Vanilla-backed stats seed at 0 here; any real base must come from the companion's overrides.
     */
    ATTACK_DAMAGE      ("Attack Damage",       false, 0,   Attributes.ATTACK_DAMAGE),
    MOVEMENT_SPEED     ("Movement Speed",      false, 0,   Attributes.MOVEMENT_SPEED),
    ARMOR              ("Armor",               false, 0,   Attributes.ARMOR),
    /**
     * Knockback resistance is the one vanilla-backed stat flagged as a percent for display.
     */
    KNOCKBACK_RESISTANCE("Knockback Resistance", true,  0,   Attributes.KNOCKBACK_RESISTANCE),
    FOLLOW_RANGE       ("Follow Range",        false, 0,   Attributes.FOLLOW_RANGE),

    // --- mod-owned ---

    ABILITY_POWER ("Ability Power", true,  1.0,  null),
    HEALING_POWER ("Healing Power", true,  1.0,  null),

    // Fraction-valued (1.0 = 100%).
    CRIT_RATE     ("Crit Rate",     true,  0.05, null),
    /**
     * Shown to the player as a percent ("Crit Damage 50%") but stored as a
     * <em>bonus fraction</em>: 0.5 means "half again".
     */
    CRIT_DMG      ("Crit Damage",   true,  0.5,  null);

    /** The name shown to the player. */
    public final String displayName;
    /** Displayed as a percent instead of an absolute value. */
    public final boolean percent;
    private final double defaultBase;
    @Nullable
    private final Holder<Attribute> vanillaAttribute;

    StatKey(String displayName, boolean percent, double defaultBase,
            @Nullable Holder<Attribute> vanillaAttribute) {
        this.displayName = displayName;
        this.percent = percent;
        this.defaultBase = defaultBase;
        this.vanillaAttribute = vanillaAttribute;
    }

    /** The value this stat is seeded with before any companion source touches it. */
    public double defaultBase() {
        return defaultBase;
    }

    /** Resolves a stat by its case-insensitive name, or {@code null} if none matches. */
    @Nullable
    public static StatKey byKey(String key) {
        for (StatKey s : values()) {
            // Matches the enum constant name, such as "crit_rate", not displayName; spaces in a
            // display name will never match.
            if (s.name().equalsIgnoreCase(key)) return s;
        }
        // Null rather than an exception, so callers must check before use.
        return null;
    }

    /** True for the six stats backed by a vanilla {@link Attributes} entry. */
    public boolean isVanilla() {
        // Exactly the six vanilla-backed constants pass a non-null attribute; the four mod-owned
        // ones pass null.
        return vanillaAttribute != null;
    }

    /** The backing attribute, or {@code null} for mod-owned stats. */
    @Nullable
    public Holder<Attribute> vanillaAttribute() {
        return vanillaAttribute;
    }
}
