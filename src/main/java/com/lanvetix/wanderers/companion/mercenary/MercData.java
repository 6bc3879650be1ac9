/*
 * Holds mercenary state for the whole server as one SavedData on the overworld: at most one active
 * contract, an id counter, a ledger per player UUID, and three string lists. get loads or creates
 * it, and changes go through setters that mark it dirty. Code in the same package that edits the
 * lists directly must call touch. save and load convert everything to and from one compound tag.
 */
package com.lanvetix.wanderers.companion.mercenary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Mercenary state, kept in the overworld's saved data.
 */
public final class MercData extends SavedData {
    /**
     * Name of the saved-data entry in the overworld's data storage.
     */
    private static final String DATA_NAME = "wanderers_mercenary";

    /* At most one active contract at a time. */
    @Nullable private Contract active;
    /**
     * Starts at 1 and only counts up, through nextId().
     */
    private int nextId = 1;

    /** Per-player employment record. */
    public static final class Ledger {
        public int recruitFails;
        public int jobsDone;
        public int unpaid;
        /**
         * Long.MIN_VALUE means no recruit roll yet; load restores it when the key is missing,
         * since getLong would give 0.
         */
        public long lastRecruitRoll = Long.MIN_VALUE;
        public int jobsAtLastFail;
        public final List<String> letters = new ArrayList<>();
        public int refundDue;
        public boolean hasCard;
        /**
         * -1 means no call day is set; as with lastRecruitRoll, load falls back to it when the key
         * is missing.
         */
        public long callDay = -1;
        public boolean payDouble;
        public int debt;

        /**
         * Keys here must match the ones read in load, or a field resets to its default after a
         * save and reload.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("Fails", recruitFails);
            t.putInt("Jobs", jobsDone);
            t.putInt("Unpaid", unpaid);
            t.putLong("LastRoll", lastRecruitRoll);
            t.putInt("JobsAtFail", jobsAtLastFail);
            ListTag l = new ListTag();
            for (String s : letters) l.add(StringTag.valueOf(s));
            t.put("Letters", l);
            t.putInt("RefundDue", refundDue);
            t.putBoolean("HasCard", hasCard);
            t.putLong("CallDay", callDay);
            t.putBoolean("PayDouble", payDouble);
            t.putInt("Debt", debt);
            return t;
        }

        /**
         * Missing int or boolean keys read as 0 or false.
         */
        static Ledger load(CompoundTag t) {
            Ledger l = new Ledger();
            l.recruitFails = t.getInt("Fails");
            l.jobsDone = t.getInt("Jobs");
            l.unpaid = t.getInt("Unpaid");
            l.lastRecruitRoll = t.contains("LastRoll") ? t.getLong("LastRoll") : Long.MIN_VALUE;
            l.jobsAtLastFail = t.getInt("JobsAtFail");
            for (Tag x : t.getList("Letters", Tag.TAG_STRING)) l.letters.add(x.getAsString());
            l.refundDue = t.getInt("RefundDue");
            l.hasCard = t.getBoolean("HasCard");
            l.callDay = t.contains("CallDay") ? t.getLong("CallDay") : -1;
            l.payDouble = t.getBoolean("PayDouble");
            l.debt = t.getInt("Debt");
            return l;
        }
    }

    /**
     * Saved as a list rather than a map, with each ledger's UUID stored inside its own compound
     * under "Player".
     */
    private final Map<UUID, Ledger> ledgers = new HashMap<>();

    /**
     * These lists are edited directly by package code, which must call touch afterwards; nothing
     * here marks them dirty.
     */
    final List<String> staleCamps = new ArrayList<>();
    final List<String> returns = new ArrayList<>();
    /** Letters owed to players the courier could not reach, as "uuid|visit|letter". */
    final List<String> pendingBooks = new ArrayList<>();

    /**
     * Always uses the server's overworld storage, whichever level is passed, so every dimension
     * shares one instance.
     */
    public static MercData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MercData::new, MercData::load, null), DATA_NAME);
    }

    @Nullable
    public Contract active() {
        return active;
    }

    public void setActive(@Nullable Contract contract) {
        active = contract;
        setDirty();
    }

    /**
     * Returns the current id, then increments it, so two calls never return the same id within one
     * save.
     */
    public int nextId() {
        setDirty();
        return nextId++;
    }

    /**
     * Marks the data dirty even on a plain lookup, because the caller may change the returned
     * ledger's public fields; an unknown player gets a fresh ledger.
     */
    public Ledger ledger(UUID player) {
        setDirty();
        return ledgers.computeIfAbsent(player, k -> new Ledger());
    }

    /**
     * Used after direct edits to the package-visible lists.
     */
    public void touch() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (active != null) tag.put("Active", active.save());
        tag.putInt("NextId", nextId);
        ListTag list = new ListTag();
        ledgers.forEach((uuid, ledger) -> {
            CompoundTag t = ledger.save();
            t.putUUID("Player", uuid);
            list.add(t);
        });
        tag.put("Ledgers", list);
        ListTag camps = new ListTag();
        for (String s : staleCamps) camps.add(StringTag.valueOf(s));
        tag.put("StaleCamps", camps);
        ListTag back = new ListTag();
        for (String s : returns) back.add(StringTag.valueOf(s));
        tag.put("Returns", back);
        ListTag books = new ListTag();
        for (String s : pendingBooks) books.add(StringTag.valueOf(s));
        tag.put("PendingBooks", books);
        return tag;
    }

    public static MercData load(CompoundTag tag, HolderLookup.Provider registries) {
        MercData data = new MercData();
        if (tag.contains("Active")) {
            data.active = Contract.load(tag.getCompound("Active"));
        }
        // A missing NextId reads as 0, and the clamp keeps the counter at 1 or above.
        data.nextId = Math.max(1, tag.getInt("NextId"));
        for (Tag t : tag.getList("Ledgers", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Ledgers without a Player UUID are dropped on load.
            if (c.hasUUID("Player")) {
                data.ledgers.put(c.getUUID("Player"), Ledger.load(c));
            }
        }
        // getList with TAG_STRING returns an empty list if the key is missing or holds another tag
        // type.
        for (Tag t : tag.getList("PendingBooks", Tag.TAG_STRING)) {
            data.pendingBooks.add(t.getAsString());
        }
        for (Tag t : tag.getList("Returns", Tag.TAG_STRING)) {
            data.returns.add(t.getAsString());
        }
        for (Tag t : tag.getList("StaleCamps", Tag.TAG_STRING)) {
            data.staleCamps.add(t.getAsString());
        }
        return data;
    }
}
