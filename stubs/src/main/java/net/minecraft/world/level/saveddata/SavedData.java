// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData, written from the mod's calls.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Data kept per level under a name; written on save when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    /** How to make a fresh instance and how to read a saved one (the third value, a data-fixer type, is unused). */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {}

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
