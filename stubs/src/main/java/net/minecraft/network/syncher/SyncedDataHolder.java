// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.List;

/** What owns a SynchedEntityData (an Entity); told when a value changes. */
public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}
