// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Per-entity synced values, stored per accessor; changed values are marked dirty for the client mirror. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    /** Ids count up per class, continuing after the superclasses' ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) { id = LAST_ID.get(c) + 1; break; }
            }
        }
        // No upper limit is checked here; Minecraft throws once an id passes 254.
        LAST_ID.put(owner, id);
        return serializer.createAccessor(id);
    }

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = items.get(key.id());
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity.getClass().getName());
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return items.containsKey(key.id()); }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() { return isDirty; }

    /** Dirty values since the last call (what the server sends to the client mirror). */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        // Gives an empty list when nothing changed, where Minecraft returns null.
        if (!isDirty) return out;
        for (DataItem<?> item : items.values()) {
            if (item.dirty) { item.dirty = false; out.add(item.pack()); }
        }
        isDirty = false;
        return out;
    }

    /** Every item's current value (defaults included). */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) out.add(item.pack());
        return out;
    }

    /** Applies values from the other side; the holder is told about each. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem item = items.get(v.id());
            if (item == null) continue;
            // Copies the value without checking that the sent serializer matches the item's;
            // Minecraft throws on a mismatch.
            item.value = item.accessor.serializer().copy(v.value());
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        public T getValue() { return value; }

        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate data id " + key.id());
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        /**
         * Builds from whatever was defined; Minecraft throws unless every id defined for the
         * holder's class, from zero up, has a value.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
