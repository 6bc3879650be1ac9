/*
 * Holds one mercenary job as public mutable fields that other code reads and writes directly, and
 * converts it to and from NBT. save() writes persistent fields under fixed string keys, and load()
 * builds a new Contract by reading those same keys, so renaming a key in one means renaming it in
 * the other. Enums are stored by name() and read back through parse, which falls back to a
 * per-enum default. Optional values are written only when set, and load turns an absent key into
 * null or a default dimension string.
 */
package com.lanvetix.wanderers.companion.mercenary;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One mercenary job, from terms to settlement: a plain data holder with an
 * NBT round trip. Transient fields are runtime state and reset on load.
 */
public final class Contract {
    /**
     * Saved by name(), so renaming or removing a constant makes older saves load as WANDERER
     * through the fallback in load.
     */
    public enum Kind {
        /** target is a wanderer's profile id. */
        WANDERER,
        /** target is a player's name. */
        KILL,
        /** target is a player's name. */
        KIDNAP,
        /** target is a companion's profile id. */
        SNATCH;
        /** True for every kind except {@link #WANDERER}. */
        public boolean onPlayer() { return this != WANDERER; }
    }

    /**
     * Saved by name(); a name that no longer matches a constant loads as FULL.
     */
    public enum Deal {
        FULL,
        HALF,
        END
    }

    /**
     * A phase name that cannot be matched loads as DONE, not DEPARTING, which is what a freshly
     * constructed contract starts in.
     */
    public enum Phase {
        DEPARTING,
        TRAVEL,
        HUNTING,
        CAMP,
        FLEEING,
        AWAITING_VISIT,
        DONE
    }

    /**
     * Written and read as a plain int; a save without the key loads as 0.
     */
    public int id;
    public Kind kind = Kind.WANDERER;
    public Phase phase = Phase.DEPARTING;
    public Deal deal = Deal.FULL;
    @Nullable public UUID hirer;
    public String hirerName = "";
    /** Profile id for WANDERER and SNATCH, player name for KILL and KIDNAP. */
    public String target = "";
    @Nullable public UUID targetPlayer;
    public String ownerName = "";
    /**
     * Written only when non-null, and load checks contains rather than reading an empty compound
     * back as a captive.
     */
    @Nullable public net.minecraft.nbt.CompoundTag captiveTag;
    public boolean talked;
    /**
     * None of the transient fields is written by save, so a loaded contract has false, 0 or null
     * in each of them until runtime code sets them again.
     */
    public transient boolean introPlayed;
    @Nullable public transient java.util.List<String[]> welcome;
    public transient int welcomeStep;
    public transient long welcomeAt;

    public transient int approach;
    public transient long approachAt;
    public transient long watchUntil;
    public transient long chatterAt;
    @Nullable public transient net.minecraft.world.phys.Vec3 watchSpot;
    public transient boolean asked;
    public transient boolean betrayed;
    public transient long introAt;
    /**
     * Unlike the transient fields around them, these three flags are saved and survive a reload.
     */
    public boolean triedPersuade;
    public boolean triedThreat;
    public boolean triedDeceive;
    public transient boolean roomFight;
    public transient int ventStep;
    public transient int stealStep;
    public transient int exitStep;
    public transient long ventAt;
    public transient long stealAt;
    public transient long exitAt;
    public transient boolean harleyLeft;
    public int price;
    public int paid;
    public int owed;
    public boolean hiredAfterFail;
    public boolean haggled;
    public boolean flipped;
    public long startTick;
    public long etaTick;
    /** When the current phase began. */
    public long phaseTick;
    @Nullable public BlockPos harleyHome;
    /** Dimension of {@link #harleyHome}; overworld when absent from the save. */
    public String harleyHomeDim = "minecraft:overworld";
    @Nullable public BlockPos targetOldPos;
    @Nullable public String targetOldDim;
    /**
     * Saved as Vx and Vz together with VDim; a save without VDim loads the overworld.
     */
    public double vx, vz;
    public String vDim = "minecraft:overworld";
    public long restUntil;
    public long travelTicks;
    /** Last night rest taken; {@link Long#MIN_VALUE} until the first one. */
    public long lastNightRest = Long.MIN_VALUE;
    @Nullable public BlockPos campPos;
    public String campDim = "minecraft:overworld";
    public boolean campLeaving;
    public long campLeaveTick;

    @Nullable public UUID roomHarley;
    @Nullable public UUID roomCaptive;
    @Nullable public UUID body;
    public boolean untied;
    public boolean penaltyApplied;
    public boolean letterPending;
    public String letterKind = "";
    public long nextEscapeRoll;
    public boolean gentle;
    public boolean succeeded;
    public boolean settled;
    public long grabTick;
    public int grabBlowsTaken;
    public double idleX;
    public double idleZ;
    public long idleSince;
    public long lastSwing;

    /**
     * Null UUIDs and positions are skipped rather than written, because load treats the presence
     * of their key as the value being set.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Id", id);
        t.putString("Kind", kind.name());
        t.putString("Phase", phase.name());
        t.putString("Deal", deal.name());
        if (hirer != null) t.putUUID("Hirer", hirer);
        t.putString("HirerName", hirerName);
        t.putString("Target", target);
        if (targetPlayer != null) t.putUUID("TargetPlayer", targetPlayer);
        t.putInt("Price", price);
        t.putInt("Paid", paid);
        t.putInt("Owed", owed);
        t.putBoolean("AfterFail", hiredAfterFail);
        t.putBoolean("Haggled", haggled);
        t.putBoolean("Flipped", flipped);
        t.putLong("Start", startTick);
        t.putLong("Eta", etaTick);
        t.putLong("PhaseTick", phaseTick);
        // NbtUtils.writeBlockPos builds the tag that load reads back with readBlockPos under the
        // same key.
        if (harleyHome != null) t.put("HarleyHome", net.minecraft.nbt.NbtUtils.writeBlockPos(harleyHome));
        t.putString("HarleyHomeDim", harleyHomeDim);
        if (targetOldPos != null) t.put("TargetOld", net.minecraft.nbt.NbtUtils.writeBlockPos(targetOldPos));
        if (targetOldDim != null) t.putString("TargetOldDim", targetOldDim);
        t.putDouble("Vx", vx);
        t.putDouble("Vz", vz);
        t.putString("VDim", vDim);
        if (roomHarley != null) t.putUUID("RoomHarley", roomHarley);
        if (roomCaptive != null) t.putUUID("RoomCaptive", roomCaptive);
        if (body != null) t.putUUID("Body", body);
        t.putBoolean("Untied", untied);
        t.putBoolean("PenaltyApplied", penaltyApplied);
        t.putBoolean("LetterPending", letterPending);
        t.putString("LetterKind", letterKind);
        t.putLong("NextEscape", nextEscapeRoll);
        t.putBoolean("Gentle", gentle);
        t.putBoolean("Succeeded", succeeded);
        t.putBoolean("Settled", settled);
        t.putLong("GrabTick", grabTick);
        t.putString("OwnerName", ownerName);
        if (captiveTag != null) t.put("CaptiveTag", captiveTag);
        t.putBoolean("Talked", talked);
        t.putBoolean("TriedPersuade", triedPersuade);
        t.putBoolean("TriedThreat", triedThreat);
        t.putBoolean("TriedDeceive", triedDeceive);
        t.putLong("RestUntil", restUntil);
        t.putLong("TravelTicks", travelTicks);
        t.putLong("LastNightRest", lastNightRest);
        if (campPos != null) t.put("CampPos", net.minecraft.nbt.NbtUtils.writeBlockPos(campPos));
        t.putString("CampDim", campDim);
        t.putBoolean("CampLeaving", campLeaving);
        t.putLong("CampLeaveTick", campLeaveTick);
        t.putInt("GrabBlows", grabBlowsTaken);
        return t;
    }

    /**
     * Keys that are absent read as the CompoundTag getters' defaults of 0, false or an empty
     * string. The explicit contains checks exist only where those defaults would be wrong.
     */
    public static Contract load(CompoundTag t) {
        Contract c = new Contract();
        c.id = t.getInt("Id");
        // A missing Kind key reads as an empty string, which Enum.valueOf rejects, so it also
        // takes the fallback.
        c.kind = parse(Kind.class, t.getString("Kind"), Kind.WANDERER);
        c.phase = parse(Phase.class, t.getString("Phase"), Phase.DONE);
        c.deal = parse(Deal.class, t.getString("Deal"), Deal.FULL);
        c.hirer = t.hasUUID("Hirer") ? t.getUUID("Hirer") : null;
        c.hirerName = t.getString("HirerName");
        c.target = t.getString("Target");
        c.targetPlayer = t.hasUUID("TargetPlayer") ? t.getUUID("TargetPlayer") : null;
        c.price = t.getInt("Price");
        c.paid = t.getInt("Paid");
        c.owed = t.getInt("Owed");
        c.hiredAfterFail = t.getBoolean("AfterFail");
        c.haggled = t.getBoolean("Haggled");
        c.flipped = t.getBoolean("Flipped");
        c.startTick = t.getLong("Start");
        c.etaTick = t.getLong("Eta");
        c.phaseTick = t.getLong("PhaseTick");
        c.harleyHome = net.minecraft.nbt.NbtUtils.readBlockPos(t, "HarleyHome").orElse(null);
        // Checked with contains because getString would otherwise give an empty dimension id
        // instead of the overworld.
        c.harleyHomeDim = t.contains("HarleyHomeDim") ? t.getString("HarleyHomeDim") : "minecraft:overworld";
        c.targetOldPos = net.minecraft.nbt.NbtUtils.readBlockPos(t, "TargetOld").orElse(null);
        c.targetOldDim = t.contains("TargetOldDim") ? t.getString("TargetOldDim") : null;
        c.vx = t.getDouble("Vx");
        c.vz = t.getDouble("Vz");
        c.vDim = t.contains("VDim") ? t.getString("VDim") : "minecraft:overworld";
        c.roomHarley = t.hasUUID("RoomHarley") ? t.getUUID("RoomHarley") : null;
        c.roomCaptive = t.hasUUID("RoomCaptive") ? t.getUUID("RoomCaptive") : null;
        c.body = t.hasUUID("Body") ? t.getUUID("Body") : null;
        c.untied = t.getBoolean("Untied");
        c.penaltyApplied = t.getBoolean("PenaltyApplied");
        c.letterPending = t.getBoolean("LetterPending");
        c.letterKind = t.getString("LetterKind");
        c.nextEscapeRoll = t.getLong("NextEscape");
        c.gentle = t.getBoolean("Gentle");
        c.succeeded = t.getBoolean("Succeeded");
        c.settled = t.getBoolean("Settled");
        c.grabTick = t.getLong("GrabTick");
        c.ownerName = t.getString("OwnerName");
        c.captiveTag = t.contains("CaptiveTag") ? t.getCompound("CaptiveTag") : null;
        c.talked = t.getBoolean("Talked");
        c.triedPersuade = t.getBoolean("TriedPersuade");
        c.triedThreat = t.getBoolean("TriedThreat");
        c.triedDeceive = t.getBoolean("TriedDeceive");
        c.restUntil = t.getLong("RestUntil");
        c.travelTicks = t.getLong("TravelTicks");
        // getLong would give 0 on a missing key, and that would look like a real rest at tick 0.
        // The check keeps the Long.MIN_VALUE marker for no rest taken yet.
        c.lastNightRest = t.contains("LastNightRest") ? t.getLong("LastNightRest") : Long.MIN_VALUE;
        c.campPos = net.minecraft.nbt.NbtUtils.readBlockPos(t, "CampPos").orElse(null);
        c.campDim = t.contains("CampDim") ? t.getString("CampDim") : "minecraft:overworld";
        c.campLeaving = t.getBoolean("CampLeaving");
        c.campLeaveTick = t.getLong("CampLeaveTick");
        c.grabBlowsTaken = t.getInt("GrabBlows");
        return c;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for any name that matches no constant,
     * including the empty string, and this turns that into the fallback. getString never returns
     * null here, so the NullPointerException case does not arise from load.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** The display form of the target: WANDERER and SNATCH profile ids go
     *  through {@link Mercenary#familiar}, player names are shown as they are. */
    public String target() {
        // Which form the target string holds depends on kind, so the same field is shown either as
        // a familiar name built from a parsed resource location or as the raw player name.
        return kind == Kind.WANDERER || kind == Kind.SNATCH
                ? Mercenary.familiar(net.minecraft.resources.ResourceLocation.parse(target))
                : target;
    }

    /** What was paid beyond half the price, never negative. */
    public int refundOnFailure() {
        // Integer division rounds half the price down. With price 100 and paid 80 the refund is 80
        // - 50 = 30; with price 7 half is 3, so paid 2 gives max(0, -1) = 0.
        return Math.max(0, paid - price / 2);
    }
}
