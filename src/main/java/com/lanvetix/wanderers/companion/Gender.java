package com.lanvetix.wanderers.companion;

import net.minecraft.resources.ResourceLocation;

/**
 * Pronoun set for a companion. Drives grammar in the UI.
 */
public enum Gender {
    /**
     * Each row's four strings map in order to subject, object, possessive and reflexive.
     */
    FEMININE("she",  "her",  "her",   "herself"),
    MASCULINE("he",  "him",  "his",   "himself"),
    NEUTRAL("they",  "them", "their", "themself");

    /** Nominative: "she"/"he"/"they". */
    public final String subject;
    /** Objective: "her"/"him"/"them". */
    public final String object;
    /** Possessive determiner: "her"/"his"/"their". */
    public final String possessive;
    /** Reflexive: "herself"/"himself"/"themself". */
    public final String reflexive;

    Gender(String subject, String object, String possessive, String reflexive) {
        this.subject = subject;
        this.object = object;
        this.possessive = possessive;
        this.reflexive = reflexive;
    }

    /** Capitalised subject for sentence-initial use ("She", "He", "They"). */
    public String subjectCap() { return cap(subject); }

    /** Capitalised possessive, e.g. "Her"/"His"/"Their". */
    public String possessiveCap() { return cap(possessive); }

    private static String cap(String s) {
        // An empty string is returned unchanged, since charAt(0) would throw on it.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Gender by companion id: "puck" is {@link #MASCULINE}, every other companion
     * defaults to {@link #FEMININE}.
     */
    public static Gender of(ResourceLocation companion) {
        // Only the path is matched, so a "puck" id in any namespace counts as masculine.
        return switch (companion.getPath()) {
            case "puck" -> MASCULINE;
            default -> FEMININE;
        };
    }
}
