/*
 * Keeps every base in the world in one saved-data object held by the overworld, keyed by integer
 * id, whatever dimension each base sits in. get(ServerLevel) fetches or creates that object, and
 * each mutating method checks that the requester owns the base, swaps in a new immutable record
 * and calls setDirty so the change is written on the next save. Half-extents are clamped to
 * MIN_RADIUS..MAX_RADIUS on create, grow and refit, but not on load. save writes one compound per
 * base plus nextId, and load rebuilds the map and moves nextId past every loaded id.
 */
package com.lanvetix.wanderers.companion.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * All bases in one world, kept in the overworld's saved data: one store,
 * each base carrying its own dimension.
 */
public class HomeBaseStore extends SavedData {

    private static final String DATA_NAME = "wanderers_home_bases";
    public static final int DEFAULT_RADIUS = 16;
    /** Bounds for each half-extent of a base. */
    public static final int MIN_RADIUS = 4;
    public static final int MAX_RADIUS = 64;
    /**
     * Counted through ownedBy, so bases in every dimension count toward the same cap.
     */
    public static final int MAX_BASES_PER_PLAYER = 16;

    private final Map<Integer, HomeBase> bases = new HashMap<>();
    /**
     * Only ever increases within a session, so a removed base's id is not handed out again.
     */
    private int nextId = 1;

    public static HomeBaseStore get(ServerLevel level) {
        // Always the overworld's storage, whichever level is passed in, so callers in any
        // dimension share one store.
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        return storage.computeIfAbsent(
            new SavedData.Factory<>(HomeBaseStore::new, HomeBaseStore::load, null),
            DATA_NAME);
    }

    public HomeBase get(int id) { return bases.get(id); }

    /** All bases, in id order. */
    public List<HomeBase> all() {
        List<HomeBase> out = new ArrayList<>(bases.values());
        // HashMap iteration has no fixed order, so the list is sorted to give a stable id order.
        out.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return out;
    }

    public List<HomeBase> ownedBy(UUID owner) {
        List<HomeBase> out = new ArrayList<>();
        for (HomeBase b : all()) if (b.owner().equals(owner)) out.add(b);
        return out;
    }

    /** Null if the owner is at {@link #MAX_BASES_PER_PLAYER}. */
    public HomeBase create(UUID owner, String name, String dimension, BlockPos center,
                           int halfX, int halfZ) {
        // The cap is checked before an id is taken, so a refused create does not use up an id.
        if (ownedBy(owner).size() >= MAX_BASES_PER_PLAYER) return null;
        // Clamping keeps each axis in range, e.g. halfX 2 becomes 4 and 100 becomes 64.
        HomeBase base = new HomeBase(nextId++, name, owner, dimension, center.immutable(),
            Math.clamp(halfX, MIN_RADIUS, MAX_RADIUS),
            Math.clamp(halfZ, MIN_RADIUS, MAX_RADIUS));
        bases.put(base.id(), base);
        setDirty();
        return base;
    }

    /** Only ever removes a base the requester owns. */
    public boolean remove(int id, UUID requester) {
        HomeBase base = bases.get(id);
        // A missing id and a base owned by someone else both give false, so callers cannot tell
        // them apart.
        if (base == null || !base.owner().equals(requester)) return false;
        bases.remove(id);
        setDirty();
        return true;
    }

    public boolean rename(int id, UUID requester, String name) {
        HomeBase base = bases.get(id);
        if (base == null || !base.owner().equals(requester) || name.isBlank()) return false;
        // A blank name is refused, and a longer one is cut to its first 24 characters.
        bases.put(id, base.withName(name.length() > 24 ? name.substring(0, 24) : name));
        setDirty();
        return true;
    }

    public boolean grow(int id, UUID requester, int delta) {
        HomeBase base = bases.get(id);
        if (base == null || !base.owner().equals(requester)) return false;
        // Both axes move by the same delta but are clamped separately, e.g. halves 60 and 10 grown
        // by 8 become 64 and 18, so the box's proportions shift once one axis reaches a bound.
        bases.put(id, base.withHalves(
            Math.clamp(base.halfX() + delta, MIN_RADIUS, MAX_RADIUS),
            Math.clamp(base.halfZ() + delta, MIN_RADIUS, MAX_RADIUS)));
        setDirty();
        return true;
    }

    /**
     * Moves a base to a new centre and gives it new half-extents.
     */
    public boolean refit(int id, UUID requester, BlockPos center, int halfX, int halfZ) {
        HomeBase base = bases.get(id);
        if (base == null || !base.owner().equals(requester)) return false;
        // Keeps the id, name, owner and dimension, and replaces only the centre and the
        // half-extents.
        bases.put(id, new HomeBase(base.id(), base.name(), base.owner(), base.dimension(),
            center.immutable(),
            Math.clamp(halfX, MIN_RADIUS, MAX_RADIUS),
            Math.clamp(halfZ, MIN_RADIUS, MAX_RADIUS)));
        setDirty();
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (HomeBase b : bases.values()) {
            CompoundTag t = new CompoundTag();
            t.putInt("id", b.id());
            t.putString("name", b.name());
            t.putUUID("owner", b.owner());
            t.putString("dim", b.dimension());
            t.putInt("x", b.center().getX());
            t.putInt("y", b.center().getY());
            t.putInt("z", b.center().getZ());
            t.putInt("halfX", b.halfX());
            t.putInt("halfZ", b.halfZ());
            list.add(t);
        }
        tag.put("bases", list);
        // Saved so that ids of removed bases stay unused after a reload.
        tag.putInt("nextId", nextId);
        return tag;
    }

    public static HomeBaseStore load(CompoundTag tag, HolderLookup.Provider registries) {
        HomeBaseStore data = new HomeBaseStore();
        ListTag list = tag.getList("bases", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // An entry without an owner is dropped, because every ownership check calls
            // owner().equals.
            if (!t.hasUUID("owner")) continue;
            // Entries without half-extents fall back to a single "radius".
            int halfX = t.contains("halfX") ? t.getInt("halfX") : t.getInt("radius");
            int halfZ = t.contains("halfZ") ? t.getInt("halfZ") : t.getInt("radius");
            HomeBase base = new HomeBase(t.getInt("id"), t.getString("name"),
                t.getUUID("owner"), t.getString("dim"),
                new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z")),
                halfX, halfZ);
            data.bases.put(base.id(), base);
        }
        int highest = 0;
        for (HomeBase b : data.bases.values()) highest = Math.max(highest, b.id());
        // For example, a saved nextId of 5 with a highest loaded id of 7 gives 8, and a missing
        // nextId reads as 0, so the result is still at least 1.
        data.nextId = Math.max(highest + 1, Math.max(1, tag.getInt("nextId")));
        return data;
    }
}
