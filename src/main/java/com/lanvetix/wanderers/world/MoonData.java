/*
 * Stores a single per-world flag recording whether Columbina has been placed, kept in the level's
 * saved-data storage under a fixed name. get loads the stored copy or creates a fresh one, and the
 * setter marks the data dirty so the next world save writes it.
 */
package com.lanvetix.wanderers.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-world flags for the moon. */
public class MoonData extends SavedData {

    private static final String NAME = "wanderers_moon";

    private boolean columbinaPlaced;

    private MoonData() {}

    public static MoonData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MoonData::new, MoonData::load, null), NAME);
    }

    private static MoonData load(CompoundTag tag, HolderLookup.Provider provider) {
        MoonData data = new MoonData();
        // A missing key reads as false, so a world without saved data starts with the flag unset.
        data.columbinaPlaced = tag.getBoolean("columbinaPlaced");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("columbinaPlaced", columbinaPlaced);
        return tag;
    }

    public boolean isColumbinaPlaced() {
        return columbinaPlaced;
    }

    public void setColumbinaPlaced(boolean placed) {
        this.columbinaPlaced = placed;
        setDirty();
    }
}
