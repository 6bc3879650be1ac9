/*
 * Persists each companion's progress and social state in one world save. Companions are keyed by
 * the string form of their ResourceLocation. Every per-companion accessor goes through entry(),
 * which creates a default Entry on first use, so even a plain read adds that companion to the map
 * and to every later save. Shared state sits beside the entries: pair relations, greeted pairs,
 * spoken threads, main peacemakers per owner, fallen villagers and the last crossing tick.
 * Mutators call setDirty so the game writes save(), and load() rebuilds the same keys, filling
 * defaults for any that are absent.
 */
package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.memory.Episode;
import com.lanvetix.wanderers.companion.memory.EpisodeKind;
import com.lanvetix.wanderers.companion.social.village.VillagerBond;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class CompanionProgress extends SavedData {

    /**
     * Key under which get() registers this data with the overworld's data storage, so it also
     * names the save.
     */
    private static final String DATA_NAME = "wanderers_companion_progress";
    /**
     * addXp stops levelling here and zeroes xp, and setLevel clamps into 1..MAX_LEVEL.
     */
    public static final int MAX_LEVEL = 50;
    /**
     * addMemory evicts entries until a companion's log is back at this size.
     */
    public static final int MAX_MEMORIES = 30;

    /**
     * Quadratic cost of the next level: level 1 needs 40 + 8 + 2 = 50, level 10 needs 40 + 80 +
     * 200 = 320, and level 49 needs 40 + 392 + 4802 = 5234.
     */
    public static int xpToNext(int level) {
        return 40 + 8 * level + 2 * level * level;
    }

    /**
     * Mutable record for one companion. Field defaults match what load() leaves when a key is
     * absent, Long.MIN_VALUE marks a tick that has never been set, and null positions or UUIDs
     * mean unset.
     */
    public static final class Entry {
        public int level = 1;
        public int xp = 0;
        public int points = 0;
        public int affinity = 0;
        /**
         * Ordinal of a RecruitStage; stage() and setStage() convert it back and forth.
         */
        public int stage = 0;
        public UUID ownerPlayerUUID = null;
        /**
         * Keeps the most recent non-null owner after ownerPlayerUUID is cleared, and only
         * forgetOwners() resets it.
         */
        public UUID lastOwnerUUID = null;
        public int homeBaseId = 0;
        public boolean awakened = false;
        public final Set<String> behaviorFlags = new HashSet<>();
        public int combatsPresent = 0;
        public boolean complained = false;
        /**
         * Keyed by the player's UUID string; each value is the sum of the weights passed to
         * addPersuasionFail.
         */
        public final Map<String, Integer> persuasionFails = new HashMap<>();
        public long lastPersuadeTime = 0L;
        public String pendingTattle = null;
        public boolean ownsMorningstar = false;
        /**
         * A nonzero value marks the companion as awaiting revival. deadSinceGame holds the
         * game-time clock at the same moment so deadFor() can measure on both clocks.
         */
        public long deadSince = 0L;
        public long deadSinceGame = 0L;
        public int missionStage = 0;
        public final List<VillagerBond> villagerBonds = new ArrayList<>();
        public String pactWith = null;
        public int pactRefusals = 0;
        /**
         * -1 means not yet seeded. battleIq() fills it from the companion's profile on first read,
         * and battleIqFrac holds the part of a point not yet earned.
         */
        public int battleIq = -1;
        public float battleIqFrac = 0f;
        public BlockPos bedPos = null;
        public String bedDimension = null;
        public BlockPos wanderPos = null;
        public String wanderDimension = null;
        public BlockPos lastPos = null;
        public String lastDimension = null;
        public UUID bodyUUID = null;
        /**
         * Long.MIN_VALUE until markSeen() runs; save() writes it even when still unset.
         */
        public long lastSeenTick = Long.MIN_VALUE;
        /**
         * Largest distance reported through noteAwayBlocks since the last markSeen, which resets
         * it to 0.
         */
        public int awayBlocks = 0;
        public long lastTalkTick = Long.MIN_VALUE;
        public long lastGiftTick = Long.MIN_VALUE;
        /**
         * Start tick and running gain of the current conversation window, always set together
         * through setConversationWindow.
         */
        public long conversationWindowStart = Long.MIN_VALUE;
        public int conversationGained = 0;
        public final List<Moodlet> moodlets = new ArrayList<>();
        public final Map<String, Integer> nodeRanks = new HashMap<>();
        public final Set<String> saidOnceComments = new HashSet<>();

        public final Set<String> saidVoiceLines = new HashSet<>();
        public final Set<String> unlockedTopics = new HashSet<>();
        public final Set<String> discussedTopics = new HashSet<>();

        public final Set<String> storyFlags = new HashSet<>();

        /**
         * Each entry is "tier|item" as built by recordTaste.
         */
        public final Set<String> knownTastes = new HashSet<>();

        /**
         * Capped at MAX_MEMORIES by addMemory.
         */
        public final List<Episode> memories = new ArrayList<>();
    }

    /**
     * Returns the entry's own list, not a copy; the cap and the once rule apply only when adding
     * through addMemory.
     */
    public List<Episode> memories(ResourceLocation id) {
        return entry(id).memories;
    }

    /**
     * Appends an episode, then trims the log back to MAX_MEMORIES. The newly added episode can
     * itself be the one removed if it ranks lowest.
     */
    public void addMemory(ResourceLocation id, Episode episode) {
        List<Episode> log = entry(id).memories;
        if (episode.kind().once) {
            // A kind flagged once is stored at most one time: a second episode of that kind is
            // dropped without marking the data dirty.
            for (Episode existing : log) if (existing.kind() == episode.kind()) return;
        }
        log.add(episode);
        // Over capacity: drop the least significant memory, oldest first on ties.
        while (log.size() > MAX_MEMORIES) {
            // Picks the lowest significance, breaking ties by the earlier gameDay; because the
            // comparison is strict, equal day and significance keep the first index. Example: with
            // significances 3, 1, 1 on days 9, 4, 2, index 2 is removed.
            int worst = 0;
            for (int i = 1; i < log.size(); i++) {
                Episode a = log.get(i), b = log.get(worst);
                if (a.kind().significance < b.kind().significance
                        || (a.kind().significance == b.kind().significance && a.gameDay() < b.gameDay())) worst = i;
            }
            log.remove(worst);
        }
        setDirty();
    }

    /**
     * Ignores an index outside the log. Otherwise it replaces that element with whatever
     * recalled(today) returns, so the list slot itself changes.
     */
    public void recallMemory(ResourceLocation id, int index, int today) {
        List<Episode> log = entry(id).memories;
        if (index < 0 || index >= log.size()) return;
        log.set(index, log.get(index).recalled(today));
        setDirty();
    }

    public boolean hasSaidComment(ResourceLocation id, String commentId) {
        return entry(id).saidOnceComments.contains(commentId);
    }

    public void markCommentSaid(ResourceLocation id, String commentId) {
        if (entry(id).saidOnceComments.add(commentId)) setDirty();
    }

    public boolean hasSaidVoiceLine(ResourceLocation id, String key) {
        return entry(id).saidVoiceLines.contains(key);
    }

    public void markVoiceLineSaid(ResourceLocation id, String key) {
        if (entry(id).saidVoiceLines.add(key)) setDirty();
    }

    /**
     * Unlocked topics minus discussed ones, returned as a new set so callers can change it without
     * touching the entry.
     */
    public Set<String> openTopics(ResourceLocation id) {
        Entry e = entry(id);
        Set<String> open = new LinkedHashSet<>(e.unlockedTopics);
        open.removeAll(e.discussedTopics);
        return open;
    }

    public boolean isTopicOpen(ResourceLocation id, String topicId) {
        Entry e = entry(id);
        return e.unlockedTopics.contains(topicId) && !e.discussedTopics.contains(topicId);
    }

    public boolean hasStoryFlag(ResourceLocation id, String flag) {
        return entry(id).storyFlags.contains(flag);
    }

    public void clearStoryFlag(ResourceLocation id, String flag) {
        if (entry(id).storyFlags.remove(flag)) setDirty();
    }

    public void setStoryFlag(ResourceLocation id, String flag) {
        if (entry(id).storyFlags.add(flag)) setDirty();
    }

    /**
     * Read-only view of the live set; it reflects later recordTaste calls.
     */
    public Set<String> knownTastes(ResourceLocation id) {
        return java.util.Collections.unmodifiableSet(entry(id).knownTastes);
    }

    /**
     * Returns true only the first time a given tier and item pair is recorded. For example tier
     * "liked" and item "minecraft:apple" store "liked|minecraft:apple".
     */
    public boolean recordTaste(ResourceLocation id, String tier, ResourceLocation item) {
        if (entry(id).knownTastes.add(tier + "|" + item)) { setDirty(); return true; }
        return false;
    }

    public Set<String> storyFlags(ResourceLocation id) {
        return java.util.Collections.unmodifiableSet(entry(id).storyFlags);
    }

    /**
     * Scans every known companion and parses its key back into a ResourceLocation; the order
     * follows the HashMap and is not stable.
     */
    public List<ResourceLocation> withStoryFlag(String flag) {
        List<ResourceLocation> out = new ArrayList<>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().storyFlags.contains(flag)) out.add(ResourceLocation.parse(e.getKey()));
        }
        return out;
    }

    public boolean unlockTopic(ResourceLocation id, String topicId) {
        if (entry(id).unlockedTopics.add(topicId)) { setDirty(); return true; }
        return false;
    }

    public void markTopicDiscussed(ResourceLocation id, String topicId) {
        if (entry(id).discussedTopics.add(topicId)) setDirty();
    }

    public boolean hasDiscussedTopic(ResourceLocation id, String topicId) {
        return entry(id).discussedTopics.contains(topicId);
    }

    /**
     * Writes a string set as a list of string tags; load() reads such lists back with readStrings.
     */
    private static net.minecraft.nbt.ListTag strings(Set<String> values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (String value : values) list.add(net.minecraft.nbt.StringTag.valueOf(value));
        return list;
    }

    /**
     * A missing key leaves the target set unchanged. getList with TAG_STRING yields an empty list
     * when the stored list holds another tag type.
     */
    private static void readStrings(net.minecraft.nbt.CompoundTag tag, String key, Set<String> into) {
        if (!tag.contains(key)) return;
        net.minecraft.nbt.ListTag list = tag.getList(key, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) into.add(list.getString(i));
    }

    /**
     * Companion id string to its Entry; entry() fills it lazily.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * Keyed by relationKey so (a, b) and (b, a) share one value, which setRelation clamps to
     * -100..100.
     */
    private final Map<String, Integer> relations = new HashMap<>();
    /**
     * Owner UUID to the id string of that owner's main peacemaker.
     */
    private final Map<UUID, String> mainPeacemaker = new HashMap<>();
    public record Fallen(String dimension, BlockPos where) {}
    /**
     * Death place of villagers, kept until forgetDeathIfUnmourned finds no companion still bonded
     * to them.
     */
    private final Map<UUID, Fallen> fallenTownsfolk = new HashMap<>();
    /**
     * Thread ids spoken by any companion; this set is shared by all of them, not kept per entry.
     */
    private final Set<String> saidThreads = new HashSet<>();
    /**
     * relationKey strings of pairs that have already greeted each other.
     */
    private final Set<String> greetedPairs = new HashSet<>();
    private long lastCrossingTick = Long.MIN_VALUE;
    public static final String PACT_PLAYER = "@player";
    /**
     * Length of one in-game day in ticks, used as the once-a-day limit on deepening a villager
     * bond.
     */
    private static final long ONE_MC_DAY = 24000L;

    // Order-independent key for a pair of companions.
    private static String relationKey(ResourceLocation a, ResourceLocation b) {
        String sa = a.toString(), sb = b.toString();
        // The lexically smaller id goes first, so "a:x" with "b:y" gives "a:x|b:y" in either
        // argument order, and a companion paired with itself gives "a:x|a:x".
        return sa.compareTo(sb) <= 0 ? sa + "|" + sb : sb + "|" + sa;
    }

    /**
     * Returns null when the owner has no main peacemaker set.
     */
    public net.minecraft.resources.ResourceLocation getMainPeacemaker(UUID owner) {
        String id = mainPeacemaker.get(owner);
        return id == null ? null : net.minecraft.resources.ResourceLocation.parse(id);
    }

    /**
     * Passing null removes the owner's mapping instead of storing null.
     */
    public void setMainPeacemaker(UUID owner, net.minecraft.resources.ResourceLocation id) {
        if (id == null) mainPeacemaker.remove(owner);
        else mainPeacemaker.put(owner, id.toString());
        setDirty();
    }


    public int homeBaseId(ResourceLocation id) { return entry(id).homeBaseId; }

    public boolean isAwakened(ResourceLocation id) { return entry(id).awakened; }

    /**
     * Returns true only when the value actually changed, which is also the only case that marks
     * the data dirty.
     */
    public boolean setAwakened(ResourceLocation id, boolean value) {
        Entry e = entry(id);
        if (e.awakened == value) return false;
        e.awakened = value;
        setDirty();
        return true;
    }

    /**
     * Returns the entry's own set; setBehaviorFlag is the path that marks the data dirty.
     */
    public Set<String> behaviorFlags(ResourceLocation id) { return entry(id).behaviorFlags; }

    /**
     * Adds or removes the flag and returns whether the set changed.
     */
    public boolean setBehaviorFlag(ResourceLocation id, String flag, boolean on) {
        Entry e = entry(id);
        boolean changed = on ? e.behaviorFlags.add(flag) : e.behaviorFlags.remove(flag);
        if (changed) setDirty();
        return changed;
    }

    public int combatsPresent(ResourceLocation id) { return entry(id).combatsPresent; }

    /**
     * Returns the count after incrementing it.
     */
    public int incCombatsPresent(ResourceLocation id) {
        Entry e = entry(id);
        e.combatsPresent++;
        setDirty();
        return e.combatsPresent;
    }

    public boolean hasComplained(ResourceLocation id) { return entry(id).complained; }

    /**
     * One-shot: returns true the first time only, and the flag is never cleared here.
     */
    public boolean setComplained(ResourceLocation id) {
        Entry e = entry(id);
        if (e.complained) return false;
        e.complained = true;
        setDirty();
        return true;
    }

    public boolean ownsMorningstar(ResourceLocation id) { return entry(id).ownsMorningstar; }

    public void setOwnsMorningstar(ResourceLocation id, boolean value) {
        Entry e = entry(id);
        if (e.ownsMorningstar == value) return;
        e.ownsMorningstar = value;
        setDirty();
    }

    public long deadSince(ResourceLocation id) { return entry(id).deadSince; }

    /**
     * A nonzero deadSince is the only marker of death.
     */
    public boolean isAwaitingRevival(ResourceLocation id) { return entry(id).deadSince != 0; }

    /**
     * Skips the write when both clocks already match; passing 0 for dayTime clears the
     * awaiting-revival state.
     */
    public void setDeadSince(ResourceLocation id, long dayTime, long gameTime) {
        Entry e = entry(id);
        if (e.deadSince == dayTime && e.deadSinceGame == gameTime) return;
        e.deadSince = dayTime;
        e.deadSinceGame = gameTime;
        setDirty();
    }

    /**
     * Takes the larger elapsed time of the two clocks, each floored at 0. Example: died at day
     * time 1000 and game time 5000; if day time has since been set back to 500 while game time is
     * 9000, the result is max(0, 4000) = 4000. Returns 0 when the companion is not dead.
     */
    public long deadFor(ResourceLocation id, long dayTime, long gameTime) {
        Entry e = entry(id);
        if (e.deadSince == 0) return 0;
        return java.lang.Math.max(java.lang.Math.max(0L, dayTime - e.deadSince),
                java.lang.Math.max(0L, gameTime - e.deadSinceGame));
    }

    public int missionStage(ResourceLocation id) { return entry(id).missionStage; }

    /**
     * Only moves forward: a stage at or below the current one is refused and returns false.
     */
    public boolean advanceMissionStage(ResourceLocation id, int stage) {
        Entry e = entry(id);
        if (stage <= e.missionStage) return false;
        e.missionStage = stage;
        setDirty();
        return true;
    }

    /**
     * Sets any stage, including a lower one, floored at 0.
     */
    public void forceMissionStage(ResourceLocation id, int stage) {
        entry(id).missionStage = Math.max(0, stage);
        setDirty();
    }

    /**
     * Negative ids become 0, the value that means no home base.
     */
    public void setHomeBaseId(ResourceLocation id, int baseId) {
        entry(id).homeBaseId = Math.max(0, baseId);
        setDirty();
    }

    public BlockPos bedPos(ResourceLocation id) { return entry(id).bedPos; }
    public String bedDimension(ResourceLocation id) { return entry(id).bedDimension; }
    public String lastDimension(ResourceLocation id) { return entry(id).lastDimension; }

    /**
     * Records the last place the companion was seen, skipping the write and the dirty mark when
     * position and dimension are unchanged. Storing pos.immutable() avoids keeping a mutable
     * position the caller might change later. A null pos clears both the position and the
     * dimension.
     */
    public void setLastSeen(ResourceLocation id, BlockPos pos, String dimension) {
        Entry e = entry(id);
        if (pos != null && pos.equals(e.lastPos) && Objects.equals(dimension, e.lastDimension)) return;
        e.lastPos = pos == null ? null : pos.immutable();
        e.lastDimension = pos == null ? null : dimension;
        setDirty();
    }

    /**
     * A null pos clears both bed fields; otherwise an immutable copy is stored.
     */
    public void setBed(ResourceLocation id, BlockPos pos, String dimension) {
        entry(id).bedPos = pos == null ? null : pos.immutable();
        entry(id).bedDimension = pos == null ? null : dimension;
        setDirty();
    }

    public BlockPos wanderPos(ResourceLocation id) { return entry(id).wanderPos; }
    public String wanderDimension(ResourceLocation id) { return entry(id).wanderDimension; }
    /**
     * The companion counts as arrived once it has a wander position.
     */
    public boolean hasArrived(ResourceLocation id) { return entry(id).wanderPos != null; }

    public BlockPos lastPos(ResourceLocation id) { return entry(id).lastPos; }

    /**
     * Same null rule as setBed: a null pos clears both the position and the dimension.
     */
    public void setWanderPos(ResourceLocation id, BlockPos pos, String dimension) {
        entry(id).wanderPos = pos == null ? null : pos.immutable();
        entry(id).wanderDimension = pos == null ? null : dimension;
        setDirty();
    }

    /**
     * Embodied means a body UUID is stored; setBodyUUID(null) ends that.
     */
    public boolean isEmbodied(ResourceLocation id) { return entry(id).bodyUUID != null; }

    public UUID bodyUUID(ResourceLocation id) { return entry(id).bodyUUID; }

    public void setBodyUUID(ResourceLocation id, UUID uuid) {
        entry(id).bodyUUID = uuid;
        setDirty();
    }

    public long lastSeenTick(ResourceLocation id) { return entry(id).lastSeenTick; }

    /**
     * Seeing the companion also resets the away distance to 0.
     */
    public void markSeen(ResourceLocation id, long now) {
        Entry e = entry(id);
        e.lastSeenTick = now;
        e.awayBlocks = 0;
        setDirty();
    }

    public int awayBlocks(ResourceLocation id) { return entry(id).awayBlocks; }

    /**
     * Keeps only the largest distance since the last markSeen and marks dirty only when it grows.
     */
    public void noteAwayBlocks(ResourceLocation id, int blocks) {
        Entry e = entry(id);
        if (blocks > e.awayBlocks) { e.awayBlocks = blocks; setDirty(); }
    }

    public long lastCrossingTick() { return lastCrossingTick; }

    /**
     * Shared by all companions, not per entry.
     */
    public void markCrossing(long now) {
        lastCrossingTick = now;
        setDirty();
    }

    /**
     * True when another companion's bed sits at the same position in the same dimension. The
     * except companion is skipped so its own bed never blocks it; dimension and except must be
     * non-null.
     */
    public boolean isBedClaimed(BlockPos pos, String dimension, ResourceLocation except) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            if (entry.bedPos == null || !entry.bedPos.equals(pos)) continue;
            if (!dimension.equals(entry.bedDimension)) continue;
            if (e.getKey().equals(except.toString())) continue;
            return true;
        }
        return false;
    }

    /**
     * Lists every entry, including ones created only by a read through entry().
     */
    public List<ResourceLocation> knownCompanions() {
        List<ResourceLocation> out = new ArrayList<>(entries.size());
        for (String key : entries.keySet()) out.add(ResourceLocation.parse(key));
        return out;
    }

    /**
     * Id 0 means no base and always yields an empty list. Results are sorted by id string so
     * callers get a stable order.
     */
    public List<ResourceLocation> residentsOf(int baseId) {
        List<ResourceLocation> out = new ArrayList<>();
        if (baseId == 0) return out;
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().homeBaseId == baseId) out.add(ResourceLocation.parse(e.getKey()));
        }
        out.sort((a, b) -> a.toString().compareTo(b.toString()));
        return out;
    }

    /**
     * Clears the home base and the bed of every resident, since a bed belongs to that base; it
     * marks dirty even when nobody matched.
     */
    public void evictAllFrom(int baseId) {
        for (Entry e : entries.values()) {
            if (e.homeBaseId == baseId) { e.homeBaseId = 0; e.bedPos = null; e.bedDimension = null; }
        }
        setDirty();
    }

    public String pactWith(ResourceLocation id) { return entry(id).pactWith; }

    /**
     * Setting a partner resets the refusal count, while setting null ends the pact and keeps the
     * count.
     */
    public void setPact(ResourceLocation id, String partner) {
        Entry e = entry(id);
        e.pactWith = partner;
        if (partner != null) e.pactRefusals = 0;
        setDirty();
    }

    public int pactRefusals(ResourceLocation id) { return entry(id).pactRefusals; }

    /**
     * No upper bound; the count is reset only by setPact with a partner.
     */
    public void notePactRefusal(ResourceLocation id) {
        entry(id).pactRefusals++;
        setDirty();
    }

    /**
     * Tells a stored 0 apart from a pair that never had a relation set.
     */
    public boolean hasRelation(ResourceLocation a, ResourceLocation b) { return relations.containsKey(relationKey(a, b)); }

    public int relation(ResourceLocation a, ResourceLocation b) {
        return relations.getOrDefault(relationKey(a, b), 0);
    }

    /**
     * Clamps to -100..100 before storing.
     */
    public void setRelation(ResourceLocation a, ResourceLocation b, int value) {
        relations.put(relationKey(a, b), Math.max(-100, Math.min(100, value)));
        setDirty();
    }

    /**
     * Adds to the current value (0 if unset), then clamps through setRelation: 95 + 10 stores 100.
     */
    public void addRelation(ResourceLocation a, ResourceLocation b, int delta) {
        setRelation(a, b, relation(a, b) + delta);
    }

    /**
     * Returns true only the first time an unordered pair greets each other.
     */
    public boolean markGreeted(ResourceLocation a, ResourceLocation b) {
        if (greetedPairs.add(relationKey(a, b))) { setDirty(); return true; }
        return false;
    }

    public long lastTalkTick(ResourceLocation id) { return entry(id).lastTalkTick; }

    public void markTalked(ResourceLocation id, long now) {
        entry(id).lastTalkTick = now;
        setDirty();
    }

    public boolean hasSaidThread(String threadId) { return saidThreads.contains(threadId); }

    public void markThreadSaid(String threadId) {
        if (saidThreads.add(threadId)) setDirty();
    }

    /**
     * Clears every spoken thread so all of them can be spoken again.
     */
    public void forgetAllThreads() { saidThreads.clear(); setDirty(); }

    /**
     * Always resolves through the overworld's data storage, so every level gets the same instance.
     * computeIfAbsent loads the saved data with load() when it exists, or creates an empty
     * instance, and caches it under DATA_NAME.
     */
    public static CompanionProgress get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CompanionProgress::new, CompanionProgress::load, null), DATA_NAME);
    }

    /**
     * Creates and stores a default Entry for an unknown id without marking the data dirty.
     */
    public Entry entry(ResourceLocation id) {
        return entries.computeIfAbsent(id.toString(), k -> new Entry());
    }

    public int level(ResourceLocation id) { return entry(id).level; }
    public int xp(ResourceLocation id) { return entry(id).xp; }

    /**
     * Adds XP and levels up as often as it covers the cost, returning the number of levels gained.
     * Example: level 1 with 30 xp plus 100 gives 130; paying 50 leaves 80 at level 2, paying 64
     * leaves 16 at level 3, and 16 is less than the 82 needed next, so it returns 2.
     */
    public int addXp(ResourceLocation id, int amount) {
        Entry e = entry(id);
        // Non-positive amounts and companions already at MAX_LEVEL change nothing and return 0.
        if (amount <= 0 || e.level >= MAX_LEVEL) return 0;
        e.xp += amount;
        int gained = 0;
        while (e.level < MAX_LEVEL && e.xp >= xpToNext(e.level)) {
            e.xp -= xpToNext(e.level);
            e.level++;
            gained++;
        }
        // At the level cap the leftover xp is discarded so it cannot build up.
        if (e.level >= MAX_LEVEL) e.xp = 0;
        setDirty();
        return gained;
    }

    /**
     * Clamps to 1..MAX_LEVEL and leaves xp as it is.
     */
    public void setLevel(ResourceLocation id, int newLevel) {
        entry(id).level = Math.min(MAX_LEVEL, Math.max(1, newLevel));
        setDirty();
    }

    public int affinity(ResourceLocation id) { return entry(id).affinity; }
    /**
     * Stored exactly as given, with no clamp.
     */
    public void setAffinity(ResourceLocation id, int value) { entry(id).affinity = value; setDirty(); }


    /**
     * Seeds the value lazily from the profile named by the id's path, then saves it so later
     * profile lookups do not change it.
     */
    public int battleIq(ResourceLocation id) {
        Entry e = entry(id);
        if (e.battleIq < 0) {
            e.battleIq = com.lanvetix.wanderers.companion.combat.BattleIq.profileOf(id.getPath()).start();
            setDirty();
        }
        return e.battleIq;
    }

    /**
     * Clamps through BattleIq.clamp and drops any partial progress.
     */
    public void setBattleIq(ResourceLocation id, int value) {
        Entry e = entry(id);
        e.battleIq = com.lanvetix.wanderers.companion.combat.BattleIq.clamp(value);
        e.battleIqFrac = 0f;
        setDirty();
    }

    /**
     * Adds scaled learning progress and returns the resulting IQ. A value of 100 or more, or a
     * non-positive raw value, returns the current IQ unchanged.
     */
    public int addBattleIq(ResourceLocation id, float raw) {
        int iq = battleIq(id);
        if (raw <= 0f || iq >= 100) return iq;
        Entry e = entry(id);
        float rate = com.lanvetix.wanderers.companion.combat.BattleIq.profileOf(id.getPath()).learnRate();
        // Gains accumulate fractionally; only whole points raise the stored IQ.
        e.battleIqFrac += com.lanvetix.wanderers.companion.combat.BattleIq.scaledGain(raw, iq, rate);
        // The cast drops the fraction. Example: a stored fraction of 0.7 plus a gain of 0.6 gives
        // 1.3, so one point is added and 0.3 carries over.
        int whole = (int) e.battleIqFrac;
        if (whole > 0) {
            e.battleIqFrac -= whole;
            e.battleIq = com.lanvetix.wanderers.companion.combat.BattleIq.clamp(iq + whole);
            // Once 100 is reached, the leftover fraction is dropped.
            if (e.battleIq >= 100) e.battleIqFrac = 0f;
        }
        setDirty();
        return e.battleIq;
    }


    /**
     * Live list, shared with tickMoodlets and dominantEmotion.
     */
    public List<Moodlet> moodlets(ResourceLocation id) { return entry(id).moodlets; }

    /**
     * A non-sustained moodlet stacks onto an existing non-sustained one with the same reason
     * instead of adding a second entry. Sustained moodlets are always appended.
     */
    public void addMoodlet(ResourceLocation id, Moodlet moodlet) {
        if (!moodlet.sustained) {
            for (Moodlet existing : entry(id).moodlets) {
                if (!existing.sustained && existing.reason.equals(moodlet.reason)) {
                    // Each repeat adds half the new weight, at least 1, capped at three times the
                    // new weight. Example with weight 4 repeated: 4 becomes 6, then 8, 10, 12, and
                    // stays at 12. Remaining time adds up the same way, capped at three times the
                    // new duration.
                    existing.weight = Math.min(existing.weight + Math.max(1, moodlet.weight / 2), moodlet.weight * 3);
                    existing.remainingTicks = Math.min(existing.remainingTicks + moodlet.remainingTicks, moodlet.remainingTicks * 3);
                    setDirty();
                    return;
                }
            }
        }
        entry(id).moodlets.add(moodlet);
        setDirty();
    }

    /**
     * Matches on reason alone, sustained or not, and only extends the remaining time to the longer
     * of the two; the weight is left alone.
     */
    public void addOrRefreshMoodlet(ResourceLocation id, Moodlet moodlet) {
        for (Moodlet existing : entry(id).moodlets) {
            if (existing.reason.equals(moodlet.reason)) {
                existing.remainingTicks = Math.max(existing.remainingTicks, moodlet.remainingTicks);
                return;
            }
        }
        entry(id).moodlets.add(moodlet);
        setDirty();
    }

    /**
     * Counts every moodlet down by the given ticks and removes those at or below 0. Returns true
     * when any was removed, and only a removal marks the data dirty.
     */
    public boolean tickMoodlets(ResourceLocation id, int ticks) {
        List<Moodlet> list = entry(id).moodlets;
        if (list.isEmpty()) return false;
        boolean removed = false;
        for (Iterator<Moodlet> it = list.iterator(); it.hasNext();) {
            Moodlet moodlet = it.next();
            moodlet.remainingTicks -= ticks;
            if (moodlet.remainingTicks <= 0) { it.remove(); removed = true; }
        }
        if (removed) setDirty();
        return removed;
    }

    /**
     * Sums weight per emotion and picks the largest positive sum, never NEUTRAL. Because the
     * comparison is strict, a tie goes to the emotion declared first, and NEUTRAL is returned when
     * no sum is above 0.
     */
    public Emotion dominantEmotion(ResourceLocation id) {
        List<Moodlet> list = entry(id).moodlets;
        if (list.isEmpty()) return Emotion.NEUTRAL;
        int[] sums = new int[Emotion.values().length];
        for (Moodlet moodlet : list) sums[moodlet.emotion.ordinal()] += moodlet.weight;
        Emotion best = Emotion.NEUTRAL;
        int bestSum = 0;
        for (Emotion emotion : Emotion.values()) {
            if (emotion != Emotion.NEUTRAL && sums[emotion.ordinal()] > bestSum) { bestSum = sums[emotion.ordinal()]; best = emotion; }
        }
        return best;
    }

    public long lastGiftTick(ResourceLocation id) { return entry(id).lastGiftTick; }

    public void setLastGiftTick(ResourceLocation id, long tick) { entry(id).lastGiftTick = tick; setDirty(); }

    public long conversationWindowStart(ResourceLocation id) { return entry(id).conversationWindowStart; }

    public int conversationGained(ResourceLocation id) { return entry(id).conversationGained; }

    /**
     * Start and gained count are always set as a pair.
     */
    public void setConversationWindow(ResourceLocation id, long windowStart, int gained) {
        Entry e = entry(id);
        e.conversationWindowStart = windowStart;
        e.conversationGained = gained;
        setDirty();
    }

    /**
     * Stored as an ordinal and converted back with RecruitStage.byOrdinal.
     */
    public RecruitStage stage(ResourceLocation id) { return RecruitStage.byOrdinal(entry(id).stage); }
    public void setStage(ResourceLocation id, RecruitStage stage) { entry(id).stage = stage.ordinal(); setDirty(); }

    public UUID ownerPlayer(ResourceLocation id) { return entry(id).ownerPlayerUUID; }

    /**
     * Scans the bonds of every companion.
     */
    public boolean anyoneKnowsVillager(java.util.UUID villager) {
        for (Entry e : entries.values()) {
            for (com.lanvetix.wanderers.companion.social.village.VillagerBond bond : e.villagerBonds) {
                if (bond.villager().equals(villager)) return true;
            }
        }
        return false;
    }

    /**
     * Uses get rather than entry(), so asking about an unknown companion does not create an entry.
     */
    public boolean knowsAnyVillager(ResourceLocation id) {
        Entry e = entries.get(id.toString());
        return e != null && !e.villagerBonds.isEmpty();
    }

    /**
     * A later death of the same villager replaces the earlier record.
     */
    public void recordVillagerDeath(UUID villager, String dimension, BlockPos where) {
        fallenTownsfolk.put(villager, new Fallen(dimension, where));
        setDirty();
    }

    public Fallen fallenTownsfolk(UUID villager) { return fallenTownsfolk.get(villager); }

    /**
     * Keeps the record while any companion still has a bond with that villager; marks dirty only
     * when something was removed.
     */
    public void forgetDeathIfUnmourned(UUID villager) {
        for (Entry e : entries.values()) {
            for (com.lanvetix.wanderers.companion.social.village.VillagerBond bond : e.villagerBonds) {
                if (bond.villager().equals(villager)) return;
            }
        }
        if (fallenTownsfolk.remove(villager) != null) setDirty();
    }

    /**
     * Returns a copy sorted by bond value, strongest first; changing it does not change the stored
     * list.
     */
    public List<com.lanvetix.wanderers.companion.social.village.VillagerBond> villagerBonds(ResourceLocation id) {
        List<com.lanvetix.wanderers.companion.social.village.VillagerBond> bonds = new ArrayList<>(entry(id).villagerBonds);
        bonds.sort((a, b) -> Integer.compare(b.bond(), a.bond()));
        return bonds;
    }

    /**
     * Returns null when this companion has not met the villager.
     */
    public com.lanvetix.wanderers.companion.social.village.VillagerBond villagerBond(ResourceLocation id, UUID villager) {
        for (com.lanvetix.wanderers.companion.social.village.VillagerBond bond : entry(id).villagerBonds) {
            if (bond.villager().equals(villager)) return bond;
        }
        return null;
    }

    public boolean hasMetVillager(ResourceLocation id, UUID villager) {
        return villagerBond(id, villager) != null;
    }

    public int villagerFriends(ResourceLocation id) {
        int n = 0;
        for (com.lanvetix.wanderers.companion.social.village.VillagerBond bond : entry(id).villagerBonds) {
            if (bond.isFriend()) n++;
        }
        return n;
    }

    /**
     * Adds a new bond at strength 1, with both tick fields set to now. A villager already known is
     * left untouched.
     */
    public void meetVillager(ResourceLocation id, UUID villager, String name, String village, long now) {
        Entry e = entry(id);
        if (villagerBond(id, villager) != null) return;
        // A companion keeps at most 8 bonds.
        if (e.villagerBonds.size() >= 8) {
            // Full: make room by dropping the least recently talked-to non-friend.
            int evict = -1;
            long oldest = Long.MAX_VALUE;
            for (int i = 0; i < e.villagerBonds.size(); i++) {
                com.lanvetix.wanderers.companion.social.village.VillagerBond bond = e.villagerBonds.get(i);
                // The strict comparison keeps the earliest index on equal ticks.
                if (!bond.isFriend() && bond.lastTalkTick() < oldest) { oldest = bond.lastTalkTick(); evict = i; }
            }
            // When every stored bond is a friend, nothing is evicted and the new villager is not
            // added.
            if (evict < 0) return;
            e.villagerBonds.remove(evict);
        }
        e.villagerBonds.add(new com.lanvetix.wanderers.companion.social.village.VillagerBond(
                villager, name, village, 1, now, now));
        setDirty();
    }

    /**
     * Deepens an existing bond at most once per ONE_MC_DAY, and returns true only when it actually
     * deepened. A blocked attempt still stores bond.touched(now), so the record is refreshed
     * either way.
     */
    public boolean deepenVillagerBond(ResourceLocation id, UUID villager, long now) {
        Entry e = entry(id);
        for (int i = 0; i < e.villagerBonds.size(); i++) {
            com.lanvetix.wanderers.companion.social.village.VillagerBond bond = e.villagerBonds.get(i);
            if (!bond.villager().equals(villager)) continue;
            // Blocked while WorldClocks.elapsed says a full day has not passed since the last
            // deepening.
            boolean capped = !WorldClocks.elapsed(bond.lastBondTick(), now, ONE_MC_DAY);
            boolean wouldBefriend = bond.bond() + 1 >= 5;
            // Reaching 5 would make a new friend, which is refused once this companion already has
            // 3 friends. Example: bond 4, not yet a friend, with 3 friends already, so it is
            // touched and returns false.
            boolean noRoom = wouldBefriend && !bond.isFriend()
                    && villagerFriends(id) >= 3;
            e.villagerBonds.set(i, (capped || noRoom) ? bond.touched(now) : bond.deepened(now));
            setDirty();
            return !capped && !noRoom;
        }
        return false;
    }

    /**
     * Returns the removed bond, or null when the villager was unknown.
     */
    public com.lanvetix.wanderers.companion.social.village.VillagerBond forgetVillager(ResourceLocation id, UUID villager) {
        Entry e = entry(id);
        for (int i = 0; i < e.villagerBonds.size(); i++) {
            if (e.villagerBonds.get(i).villager().equals(villager)) {
                com.lanvetix.wanderers.companion.social.village.VillagerBond lost = e.villagerBonds.remove(i);
                setDirty();
                return lost;
            }
        }
        return null;
    }

    /**
     * Marks dirty only when there was something to clear.
     */
    public void forgetAllVillagers(ResourceLocation id) {
        Entry e = entry(id);
        if (!e.villagerBonds.isEmpty()) { e.villagerBonds.clear(); setDirty(); }
    }

    public int persuasionFails(ResourceLocation companion, UUID player) {
        return entry(companion).persuasionFails.getOrDefault(player.toString(), 0);
    }

    /**
     * Adds the weight to the player's running total, starting from 0.
     */
    public void addPersuasionFail(ResourceLocation companion, UUID player, int weight) {
        Entry e = entry(companion);
        e.persuasionFails.merge(player.toString(), weight, Integer::sum);
        setDirty();
    }

    /**
     * Returns early when there is nothing to clear, so the data is not marked dirty needlessly.
     */
    public void clearPersuasion(ResourceLocation companion) {
        Entry e = entry(companion);
        if (e.persuasionFails.isEmpty() && e.lastPersuadeTime == 0) return;
        e.persuasionFails.clear();
        e.lastPersuadeTime = 0;
        setDirty();
    }

    public long lastPersuadeTime(ResourceLocation companion) { return entry(companion).lastPersuadeTime; }

    public void setLastPersuadeTime(ResourceLocation companion, long time) {
        entry(companion).lastPersuadeTime = time;
        setDirty();
    }

    public String pendingTattle(ResourceLocation companion) { return entry(companion).pendingTattle; }

    public void setPendingTattle(ResourceLocation companion, String tattle) {
        entry(companion).pendingTattle = tattle;
        setDirty();
    }

    public UUID lastOwner(ResourceLocation id) { return entry(id).lastOwnerUUID; }

    /**
     * Setting null clears the current owner but keeps lastOwnerUUID, so the previous owner is
     * still known.
     */
    public void setOwnerPlayer(ResourceLocation id, UUID uuid) {
        entry(id).ownerPlayerUUID = uuid;
        if (uuid != null) entry(id).lastOwnerUUID = uuid;
        setDirty();
    }

    /**
     * Clears both the current and the last owner.
     */
    public void forgetOwners(ResourceLocation id) {
        entry(id).ownerPlayerUUID = null;
        entry(id).lastOwnerUUID = null;
        setDirty();
    }

    public UUID lastOwnerPlayer(ResourceLocation id) { return entry(id).lastOwnerUUID; }

    public Map<String, Integer> nodeRanks(ResourceLocation id) { return entry(id).nodeRanks; }

    public int nodeRank(ResourceLocation id, String node) { return entry(id).nodeRanks.getOrDefault(node, 0); }

    /**
     * A rank of 0 or below removes the key, so the map holds only positive ranks and nodeRank
     * falls back to 0.
     */
    public void setNodeRank(ResourceLocation id, String node, int rank) {
        if (rank <= 0) entry(id).nodeRanks.remove(node); else entry(id).nodeRanks.put(node, rank);
        setDirty();
    }

    public void respecNodes(ResourceLocation id) {
        entry(id).nodeRanks.clear();
        setDirty();
    }

    public int bonusPoints(ResourceLocation id) { return entry(id).points; }

    /**
     * Unclamped: a negative amount lowers the count.
     */
    public void addBonusPoints(ResourceLocation id, int amount) { entry(id).points += amount; setDirty(); }

    /**
     * Writes one compound per companion under "companions", followed by the shared maps and sets.
     * Many keys are written only when they differ from their default, because load() reads an
     * absent int, long or boolean as 0 or false. The two must stay in step: a key renamed in one
     * method and not the other falls back to its default on the next load.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putString("id", e.getKey());
            // Level, xp, points, affinity and stage are always written.
            t.putInt("level", e.getValue().level);
            t.putInt("xp", e.getValue().xp);
            t.putInt("points", e.getValue().points);
            t.putInt("affinity", e.getValue().affinity);
            t.putInt("stage", e.getValue().stage);
            if (e.getValue().ownerPlayerUUID != null) t.putUUID("ownerPlayer", e.getValue().ownerPlayerUUID);
            if (e.getValue().lastOwnerUUID != null) t.putUUID("lastOwner", e.getValue().lastOwnerUUID);
            t.putInt("homeBase", e.getValue().homeBaseId);
            if (e.getValue().awakened) t.putBoolean("awakened", true);
            if (!e.getValue().behaviorFlags.isEmpty()) {
                ListTag flags = new ListTag();
                for (String flag : e.getValue().behaviorFlags) flags.add(StringTag.valueOf(flag));
                t.put("behaviorFlags", flags);
            }
            if (e.getValue().combatsPresent > 0) t.putInt("combatsPresent", e.getValue().combatsPresent);
            if (e.getValue().complained) t.putBoolean("complained", true);
            if (e.getValue().deadSince != 0) {
                t.putLong("deadSince", e.getValue().deadSince);
                t.putLong("deadSinceGame", e.getValue().deadSinceGame);
            }
            if (e.getValue().ownsMorningstar) t.putBoolean("ownsMorningstar", true);
            if (!e.getValue().persuasionFails.isEmpty()) {
                CompoundTag fails = new CompoundTag();
                e.getValue().persuasionFails.forEach(fails::putInt);
                t.put("persuasionFails", fails);
            }
            if (e.getValue().lastPersuadeTime != 0) t.putLong("lastPersuade", e.getValue().lastPersuadeTime);
            if (!e.getValue().villagerBonds.isEmpty()) {
                ListTag bonds = new ListTag();
                for (com.lanvetix.wanderers.companion.social.village.VillagerBond bond : e.getValue().villagerBonds) {
                    CompoundTag b = new CompoundTag();
                    b.putUUID("id", bond.villager());
                    b.putString("name", bond.name());
                    if (bond.village() != null) b.putString("village", bond.village());
                    b.putInt("bond", bond.bond());
                    b.putLong("last", bond.lastTalkTick());
                    b.putLong("lastBond", bond.lastBondTick());
                    bonds.add(b);
                }
                t.put("villagerBonds", bonds);
            }
            if (e.getValue().pendingTattle != null) t.putString("pendingTattle", e.getValue().pendingTattle);
            if (e.getValue().missionStage > 0) t.putInt("missionStage", e.getValue().missionStage);
            if (e.getValue().pactWith != null) t.putString("pactWith", e.getValue().pactWith);
            t.putInt("pactRefusals", e.getValue().pactRefusals);
            if (e.getValue().battleIq >= 0) {
                t.putInt("battleIq", e.getValue().battleIq);
                t.putFloat("battleIqFrac", e.getValue().battleIqFrac);
            }
            // Each position is written only when both the position and its dimension are set;
            // load() restores it when the dimension key is present.
            if (e.getValue().lastPos != null && e.getValue().lastDimension != null) {
                t.putInt("lastX", e.getValue().lastPos.getX());
                t.putInt("lastY", e.getValue().lastPos.getY());
                t.putInt("lastZ", e.getValue().lastPos.getZ());
                t.putString("lastDim", e.getValue().lastDimension);
            }
            if (e.getValue().bedPos != null && e.getValue().bedDimension != null) {
                t.putInt("bedX", e.getValue().bedPos.getX());
                t.putInt("bedY", e.getValue().bedPos.getY());
                t.putInt("bedZ", e.getValue().bedPos.getZ());
                t.putString("bedDim", e.getValue().bedDimension);
            }
            if (e.getValue().wanderPos != null && e.getValue().wanderDimension != null) {
                t.putInt("wanderX", e.getValue().wanderPos.getX());
                t.putInt("wanderY", e.getValue().wanderPos.getY());
                t.putInt("wanderZ", e.getValue().wanderPos.getZ());
                t.putString("wanderDim", e.getValue().wanderDimension);
            }
            if (e.getValue().bodyUUID != null) t.putUUID("bodyUUID", e.getValue().bodyUUID);
            // Gift, seen and talk ticks are written even while still Long.MIN_VALUE, so that value
            // survives a reload.
            t.putLong("lastGift", e.getValue().lastGiftTick);
            if (e.getValue().conversationWindowStart != Long.MIN_VALUE) {
                t.putLong("convWinStart", e.getValue().conversationWindowStart);
                t.putInt("convGained", e.getValue().conversationGained);
            }
            t.putLong("lastSeen", e.getValue().lastSeenTick);
            t.putLong("lastTalk", e.getValue().lastTalkTick);
            t.putInt("awayBlocks", e.getValue().awayBlocks);
            ListTag moodlets = new ListTag();
            for (Moodlet moodlet : e.getValue().moodlets) {
                CompoundTag mt = new CompoundTag();
                // The emotion is stored by ordinal, so reordering Emotion's constants changes what
                // saved moodlets mean.
                mt.putInt("emotion", moodlet.emotion.ordinal());
                mt.putInt("weight", moodlet.weight);
                mt.putInt("remaining", moodlet.remainingTicks);
                mt.putString("reason", moodlet.reason);
                if (moodlet.sustained) mt.putBoolean("sustained", true);
                moodlets.add(mt);
            }
            t.put("moodlets", moodlets);
            CompoundTag nodeRanks = new CompoundTag();
            for (Map.Entry<String, Integer> nr : e.getValue().nodeRanks.entrySet()) nodeRanks.putInt(nr.getKey(), nr.getValue());
            t.put("nodeRanks", nodeRanks);
            if (!e.getValue().saidOnceComments.isEmpty()) {
                ListTag said = new ListTag();
                for (String cid : e.getValue().saidOnceComments) said.add(StringTag.valueOf(cid));
                t.put("saidComments", said);
            }
            t.put("knownTastes", strings(e.getValue().knownTastes));
            t.put("saidVoice", strings(e.getValue().saidVoiceLines));
            t.put("topicsOpen", strings(e.getValue().unlockedTopics));
            t.put("storyFlags", strings(e.getValue().storyFlags));
            t.put("topicsDone", strings(e.getValue().discussedTopics));
            if (!e.getValue().memories.isEmpty()) {
                ListTag mem = new ListTag();
                for (Episode ep : e.getValue().memories) {
                    CompoundTag et = new CompoundTag();
                    // The kind is stored by enum name; load() drops any episode whose name
                    // EpisodeKind.byName does not resolve.
                    et.putString("kind", ep.kind().name());
                    et.putInt("day", ep.gameDay());
                    et.putString("dim", ep.dimension());
                    et.putString("biome", ep.biome());
                    et.putString("subject", ep.subject());
                    if (ep.timesRecalled() > 0) et.putInt("recalled", ep.timesRecalled());
                    if (ep.lastRecallDay() >= 0) et.putInt("lastRecall", ep.lastRecallDay());
                    mem.add(et);
                }
                t.put("memories", mem);
            }
            list.add(t);
        }
        tag.put("companions", list);
        CompoundTag rel = new CompoundTag();
        relations.forEach(rel::putInt);
        tag.put("relations", rel);
        CompoundTag pm = new CompoundTag();
        mainPeacemaker.forEach((owner, id) -> pm.putString(owner.toString(), id));
        tag.put("mainPeacemaker", pm);
        if (!fallenTownsfolk.isEmpty()) {
            ListTag fallen = new ListTag();
            fallenTownsfolk.forEach((id, at) -> {
                CompoundTag f = new CompoundTag();
                f.putUUID("id", id);
                f.putString("dim", at.dimension());
                f.putInt("x", at.where().getX());
                f.putInt("y", at.where().getY());
                f.putInt("z", at.where().getZ());
                fallen.add(f);
            });
            tag.put("fallenTownsfolk", fallen);
        }
        ListTag said = new ListTag();
        for (String threadId : saidThreads) said.add(StringTag.valueOf(threadId));
        tag.put("saidThreads", said);
        ListTag greeted = new ListTag();
        for (String pair : greetedPairs) greeted.add(StringTag.valueOf(pair));
        tag.put("greetedPairs", greeted);
        // Written even while still Long.MIN_VALUE.
        tag.putLong("lastCrossing", lastCrossingTick);
        return tag;
    }

    /**
     * Builds a fresh instance from a tag written by save(). Absent keys leave the Entry defaults
     * in place, or fall back where older layouts are handled below.
     */
    public static CompanionProgress load(CompoundTag tag, HolderLookup.Provider registries) {
        CompanionProgress data = new CompanionProgress();
        ListTag list = tag.getList("companions", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            Entry entry = new Entry();
            // A missing or zero level is read as 1.
            entry.level = Math.max(1, t.getInt("level"));
            entry.xp = t.getInt("xp");
            entry.points = t.getInt("points");
            entry.affinity = t.getInt("affinity");
            // When there is no "stage" key, a "recruited" flag maps to the READY stage; otherwise
            // the stage stays 0.
            if (t.contains("stage")) entry.stage = t.getInt("stage");
            else if (t.getBoolean("recruited")) entry.stage = RecruitStage.READY.ordinal();
            if (t.hasUUID("ownerPlayer")) entry.ownerPlayerUUID = t.getUUID("ownerPlayer");
            // Without a stored last owner, the current owner is used, which may be null.
            if (t.hasUUID("lastOwner")) entry.lastOwnerUUID = t.getUUID("lastOwner");
            else entry.lastOwnerUUID = entry.ownerPlayerUUID;
            entry.homeBaseId = t.getInt("homeBase");
            entry.awakened = t.getBoolean("awakened");
            if (t.contains("behaviorFlags")) {
                ListTag flags = t.getList("behaviorFlags", Tag.TAG_STRING);
                for (int f = 0; f < flags.size(); f++) entry.behaviorFlags.add(flags.getString(f));
            }
            entry.combatsPresent = t.getInt("combatsPresent");
            entry.complained = t.getBoolean("complained");
            entry.deadSince = t.getLong("deadSince");
            entry.deadSinceGame = t.getLong("deadSinceGame");
            entry.ownsMorningstar = t.getBoolean("ownsMorningstar");
            if (t.contains("persuasionFails")) {
                CompoundTag fails = t.getCompound("persuasionFails");
                for (String key : fails.getAllKeys()) entry.persuasionFails.put(key, fails.getInt(key));
            }
            entry.lastPersuadeTime = t.getLong("lastPersuade");
            if (t.contains("villagerBonds")) {
                ListTag bonds = t.getList("villagerBonds", Tag.TAG_COMPOUND);
                for (int bi = 0; bi < bonds.size(); bi++) {
                    CompoundTag b = bonds.getCompound(bi);
                    // Bonds without a UUID are skipped. A missing "lastBond" falls back to the
                    // last talk tick.
                    if (b.hasUUID("id")) entry.villagerBonds.add(new com.lanvetix.wanderers.companion.social.village.VillagerBond(
                            b.getUUID("id"), b.getString("name"),
                            b.contains("village") ? b.getString("village") : null,
                            b.getInt("bond"), b.getLong("last"),
                            b.contains("lastBond") ? b.getLong("lastBond") : b.getLong("last")));
                }
            }
            if (t.contains("pendingTattle")) entry.pendingTattle = t.getString("pendingTattle");
            entry.missionStage = t.getInt("missionStage");
            if (t.contains("pactWith")) entry.pactWith = t.getString("pactWith");
            entry.pactRefusals = t.getInt("pactRefusals");
            if (t.contains("battleIq")) {
                entry.battleIq = t.getInt("battleIq");
                entry.battleIqFrac = t.getFloat("battleIqFrac");
            }
            if (t.contains("lastDim")) {
                entry.lastPos = new BlockPos(t.getInt("lastX"), t.getInt("lastY"), t.getInt("lastZ"));
                entry.lastDimension = t.getString("lastDim");
            }
            if (t.contains("bedDim")) {
                entry.bedPos = new BlockPos(t.getInt("bedX"), t.getInt("bedY"), t.getInt("bedZ"));
                entry.bedDimension = t.getString("bedDim");
            }
            if (t.contains("wanderDim")) {
                entry.wanderPos = new BlockPos(t.getInt("wanderX"), t.getInt("wanderY"), t.getInt("wanderZ"));
                entry.wanderDimension = t.getString("wanderDim");
            }
            if (t.hasUUID("bodyUUID")) entry.bodyUUID = t.getUUID("bodyUUID");
            if (t.contains("lastGift")) entry.lastGiftTick = t.getLong("lastGift");
            if (t.contains("convWinStart")) {
                entry.conversationWindowStart = t.getLong("convWinStart");
                entry.conversationGained = t.getInt("convGained");
            }
            if (t.contains("lastSeen")) entry.lastSeenTick = t.getLong("lastSeen");
            if (t.contains("lastTalk")) entry.lastTalkTick = t.getLong("lastTalk");
            entry.awayBlocks = t.getInt("awayBlocks");
            ListTag moodlets = t.getList("moodlets", Tag.TAG_COMPOUND);
            for (int j = 0; j < moodlets.size(); j++) {
                CompoundTag mt = moodlets.getCompound(j);
                // Moodlets are rebuilt from their stored ordinal, weight, remaining ticks, reason
                // and sustained flag.
                entry.moodlets.add(new Moodlet(Emotion.byOrdinal(mt.getInt("emotion")), mt.getInt("weight"), mt.getInt("remaining"), mt.getString("reason"), mt.getBoolean("sustained")));
            }
            if (t.contains("nodeRanks")) {
                CompoundTag nodeRanks = t.getCompound("nodeRanks");
                for (String key : nodeRanks.getAllKeys()) entry.nodeRanks.put(key, nodeRanks.getInt(key));
            }
            if (t.contains("saidComments")) {
                ListTag said = t.getList("saidComments", Tag.TAG_STRING);
                for (int j = 0; j < said.size(); j++) entry.saidOnceComments.add(said.getString(j));
            }
            readStrings(t, "knownTastes", entry.knownTastes);
            readStrings(t, "saidVoice", entry.saidVoiceLines);
            readStrings(t, "topicsOpen", entry.unlockedTopics);
            readStrings(t, "storyFlags", entry.storyFlags);
            readStrings(t, "topicsDone", entry.discussedTopics);
            if (t.contains("memories")) {
                ListTag mem = t.getList("memories", Tag.TAG_COMPOUND);
                for (int j = 0; j < mem.size(); j++) {
                    CompoundTag et = mem.getCompound(j);
                    // Episodes with an unknown kind are dropped; a missing "lastRecall" becomes
                    // -1, the value save() leaves out.
                    EpisodeKind kind = EpisodeKind.byName(et.getString("kind"));
                    if (kind != null) entry.memories.add(new Episode(kind, et.getInt("day"), et.getString("dim"), et.getString("biome"), et.getString("subject"),
                            et.getInt("recalled"), et.contains("lastRecall") ? et.getInt("lastRecall") : -1));
                }
            }
            data.entries.put(t.getString("id"), entry);
        }
        if (tag.contains("relations")) {
            CompoundTag rel = tag.getCompound("relations");
            for (String key : rel.getAllKeys()) data.relations.put(key, rel.getInt(key));
        }
        if (tag.contains("mainPeacemaker")) {
            CompoundTag pm = tag.getCompound("mainPeacemaker");
            for (String owner : pm.getAllKeys()) {
                // Keys that are not valid UUID strings are skipped instead of failing the whole
                // load.
                try { data.mainPeacemaker.put(java.util.UUID.fromString(owner), pm.getString(owner)); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        if (tag.contains("fallenTownsfolk")) {
            ListTag fallen = tag.getList("fallenTownsfolk", Tag.TAG_COMPOUND);
            for (int i = 0; i < fallen.size(); i++) {
                CompoundTag f = fallen.getCompound(i);
                if (f.hasUUID("id")) data.fallenTownsfolk.put(f.getUUID("id"),
                        new Fallen(f.getString("dim"), new BlockPos(f.getInt("x"), f.getInt("y"), f.getInt("z"))));
            }
        }
        if (tag.contains("saidThreads")) {
            ListTag said = tag.getList("saidThreads", Tag.TAG_STRING);
            for (int i = 0; i < said.size(); i++) data.saidThreads.add(said.getString(i));
        }
        if (tag.contains("greetedPairs")) {
            ListTag greeted = tag.getList("greetedPairs", Tag.TAG_STRING);
            for (int i = 0; i < greeted.size(); i++) data.greetedPairs.add(greeted.getString(i));
        }
        // Stays Long.MIN_VALUE when the key is missing.
        if (tag.contains("lastCrossing")) data.lastCrossingTick = tag.getLong("lastCrossing");
        return data;
    }
}
