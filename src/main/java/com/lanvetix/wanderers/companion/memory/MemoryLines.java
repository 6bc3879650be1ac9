/*
 * Holds recall lines grouped by episode kind and hands out one at random. MemoryRegistry builds
 * one of these per companion from its JSON file, and when pick returns null it asks DEFAULT
 * instead. DEFAULT is filled once, in the static initializer below, with a pool for each of the
 * eleven EpisodeKind constants, so that fallback always finds a line.
 */
package com.lanvetix.wanderers.companion.memory;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * Recall lines, one pool per {@link EpisodeKind}. Lines may contain the placeholders {@code {player}}, {@code {mob}}
 * and {@code {days}}, which are left for the caller to fill in.
 */
public final class MemoryLines {
    /**
     * Kept exactly as passed in, with no copy, so later changes the caller makes to the map or its
     * lists show up in pick.
     */
    private final Map<EpisodeKind, List<String>> byKind;

    public MemoryLines(Map<EpisodeKind, List<String>> byKind) {
        this.byKind = byKind;
    }

    /** A random line for a memory of this kind, or null when the pool has none. */
    public String pick(EpisodeKind kind, RandomSource random) {
        List<String> pool = byKind.get(kind);
        // A kind missing from the map and a kind mapped to an empty list, such as "BIG_FALL": []
        // in a JSON file, both end here.
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        // nextInt(size) returns 0 to size minus 1 with equal odds, so a pool of three lines gives
        // index 0, 1 or 2.
        return pool.get(random.nextInt(pool.size()));
    }

    /** Fallback lines for companions without a pool of their own. */
    public static final MemoryLines DEFAULT;

    static {
        // An EnumMap holds its keys in declaration order and refuses null keys.
        Map<EpisodeKind, List<String>> m = new EnumMap<>(EpisodeKind.class);
        m.put(EpisodeKind.HOME_FIRST_NIGHT, List.of(
                "{days} days ago I slept here for the first time. I remember thinking: so this is mine, then.",
                "The first night under this roof was {days} days back. I lay awake a long while, listening to it.",
                "It took me a few nights to stop waking at every sound in this house. {days} days, now."));
        // The home kinds only ever fill {days}, since they are filed among residents rather than
        // for a player's party.
        m.put(EpisodeKind.HOME_STORM, List.of(
                "There was a storm {days} days ago. I sat right here and let it pass over me.",
                "{days} days since that thunder. It is a fine thing, weather you can hear and not feel.",
                "I counted the gaps between the thunder, {days} days back, the way you do when there is no one to talk to."));
        m.put(EpisodeKind.HOME_LONG_WAIT, List.of(
                "You were gone a long while, that time \u2014 {days} days ago I stopped listening for the door.",
                "{days} days since you came back from that one. I had run out of things to tidy.",
                "I do not mind the waiting. I minded not knowing how long it would be. That was {days} days ago."));
        m.put(EpisodeKind.CREEPER_SCARE, List.of(
                "Remember, {player}? {days} days back, that creeper nearly did us in. My heart's still racing.",
                "I still think about that creeper \u2014 {days} days ago now. Too close, {player}."));
        m.put(EpisodeKind.NEAR_DEATH, List.of(
                "{days} days ago you almost didn't make it, {player}. Don't scare me like that again.",
                "I haven't forgotten how close it was, {days} days back. Stay safe, {player}."));
        // For a boss, MemoryEvents files the entity type's registry path as the subject, and that
        // is what stands in for {mob} here.
        m.put(EpisodeKind.BOSS_SLAIN, List.of(
                "We really felled that {mob}, didn't we? {days} days ago. What a fight, {player}.",
                "Still can't believe we beat the {mob} \u2014 {days} days back. We make quite a pair."));
        m.put(EpisodeKind.NOTABLE_KILL, List.of(
                "That was a good hunt, {days} days ago.",
                "Remember that {mob}, {days} days back? Handled it well, we did."));
        // For ALLY_FELL, the subject is the fallen companion's familiar name, so {mob} here names
        // a person, not a creature.
        m.put(EpisodeKind.ALLY_FELL, List.of(
                "...It's been {days} days since we lost {mob}. I still miss them.",
                "{days} days without {mob} now. I hope they're at peace, {player}."));
        m.put(EpisodeKind.FIRST_NETHER, List.of(
                "{days} days since we first stepped into the Nether. I'll never forget that heat, {player}.",
                "That first time in the Nether \u2014 {days} days ago. Terrifying and wondrous both."));
        m.put(EpisodeKind.FIRST_END, List.of(
                "The End... {days} days ago now. I still see those pale stars when I close my eyes.",
                "{days} days since we first walked the End. Nowhere has felt so far from home."));
        m.put(EpisodeKind.BIG_FALL, List.of(
                "Ha \u2014 remember that drop, {days} days ago? I thought my stomach stayed at the top.",
                "{days} days back, that fall... I don't know how we walked away from it, {player}."));
        // DEFAULT is assigned only after every pool is in the map, so no reader can see it half
        // filled.
        DEFAULT = new MemoryLines(m);
    }
}
