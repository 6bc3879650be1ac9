package com.lanvetix.wanderers.companion.memory;

/**
 * One shared moment committed to a companion's memory.
 *
 * @param kind which moment this was (see {@link EpisodeKind})
 * @param gameDay the in-game day it happened
 * @param dimension where it happened (the dimension key path, like {@code "overworld"})
 * @param biome the biome key path where it happened
 * @param subject what it concerned, or "" when nothing in particular
 * @param timesRecalled how often it has been recalled
 * @param lastRecallDay the day of the most recent recall, or {@code -1} if it has not been recalled yet
 */
public record Episode(EpisodeKind kind, int gameDay, String dimension, String biome, String subject,
        int timesRecalled, int lastRecallDay) {

    /** A freshly made memory that has never been recalled. */
    public Episode(EpisodeKind kind, int gameDay, String dimension, String biome, String subject) {
        this(kind, gameDay, dimension, biome, subject, 0, -1);
    }

    /** The same memory after one more recall, made today. */
    public Episode recalled(int today) {
        // Records are immutable, so callers must store the returned copy; the original keeps its
        // old count and day.
        return new Episode(kind, gameDay, dimension, biome, subject, timesRecalled + 1, today);
    }

    /** Whole days from {@code day} to {@code today}. */
    public static int daysSince(int today, int day) {
        // Example: today 12 and day 9 give 3; today 5 and day 9 would be -4 and map to 1073741823.
        int since = today - day;
        // A day in the future (e.g. from a corrupt save) counts as very long ago.
        return since < 0 ? 1073741823 : since;
    }
}
