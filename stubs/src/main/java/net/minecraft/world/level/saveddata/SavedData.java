// Stand-in for net.minecraft.world.level.saveddata.SavedData, written from the mod's calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
