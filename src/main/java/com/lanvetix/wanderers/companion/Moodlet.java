package com.lanvetix.wanderers.companion;

/**
 * A moodlet — an emotion felt at a fixed weight for a bounded time, then fading.
 * So a moodlet just says "feel THIS at weight W for N ticks".
 */
public final class Moodlet {
    /** The emotion felt while this moodlet lasts. */
    public final Emotion emotion;
    /** Importance weight — how strongly this outweighs other moodlets. */
    public int weight;
    /** Ticks until this moodlet fades. */
    public int remainingTicks;
    /** Human-readable cause. */
    public final String reason;
    /** A sustained moodlet re-asserts itself while its feeding condition holds. Default false. */
    public final boolean sustained;

    /**
     * Non-sustained by default.
     */
    public Moodlet(Emotion emotion, int weight, int remainingTicks, String reason) {
        this(emotion, weight, remainingTicks, reason, false);
    }

    public Moodlet(Emotion emotion, int weight, int remainingTicks, String reason, boolean sustained) {
        this.emotion = emotion;
        this.weight = weight;
        this.remainingTicks = remainingTicks;
        this.reason = reason;
        this.sustained = sustained;
    }

    /** Convenience: a moodlet lasting {@code seconds} real seconds (20 ticks each). */
    public static Moodlet ofSeconds(Emotion e, int weight, int seconds, String reason) {
        // Example: 5 seconds gives 100 ticks.
        return new Moodlet(e, weight, seconds * 20, reason);
    }

    /** Convenience: a moodlet lasting {@code minutes} real minutes. */
    public static Moodlet ofMinutes(Emotion e, int weight, int minutes, String reason) {
        // Example: 2 minutes gives 2400 ticks. int overflows only at huge inputs.
        return new Moodlet(e, weight, minutes * 60 * 20, reason);
    }

    /** Convenience: a moodlet lasting {@code days} in-game days (24000 ticks each). */
    public static Moodlet ofDays(Emotion e, int weight, int days, String reason) {
        // Example: 1 day gives 24000 ticks. Above roughly 89478 days, int overflow turns the value
        // negative.
        return new Moodlet(e, weight, days * 24000, reason);
    }

    /** A sustained copy of this moodlet. */
    public Moodlet asSustained() {
        // The copy keeps the current remaining ticks, not the starting duration.
        return new Moodlet(emotion, weight, remainingTicks, reason, true);
    }
}
