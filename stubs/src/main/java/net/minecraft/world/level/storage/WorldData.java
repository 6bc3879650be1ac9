// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData, written from the mod's calls.
package net.minecraft.world.level.storage;

/** The save's own settings (its name). */
public class WorldData {
    private final String levelName;

    public WorldData(String levelName) { this.levelName = levelName; }

    public String getLevelName() { return levelName; }
}
