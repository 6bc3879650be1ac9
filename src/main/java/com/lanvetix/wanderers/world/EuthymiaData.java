/*
 * Keeps one optional UUID per level in saved data under the name wanderers_euthymia. get loads the
 * record from the level's data storage or creates an empty one. load reads "figure" only when it
 * is present, and save writes it only when it is non-null, so a null figure is stored as an absent
 * key. setFigure marks the data dirty so the change is written on the next save.
 */
package com.lanvetix.wanderers.world;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The world's saved record of the Figure.
 */
public class EuthymiaData extends SavedData {

    private static final String NAME = "wanderers_euthymia";

    /** UUID of the Figure in this level, or null if there is none. */
    @Nullable private UUID figure;

    private EuthymiaData() {}

    public static EuthymiaData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(EuthymiaData::new, EuthymiaData::load, null), NAME);
    }

    private static EuthymiaData load(CompoundTag tag, HolderLookup.Provider registries) {
        EuthymiaData data = new EuthymiaData();
        if (tag.hasUUID("figure")) data.figure = tag.getUUID("figure");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (figure != null) tag.putUUID("figure", figure);
        return tag;
    }

    @Nullable
    public UUID figure() {
        return figure;
    }

    public void setFigure(@Nullable UUID uuid) {
        figure = uuid;
        // Without this call, storage would not save the new value.
        setDirty();
    }
}
