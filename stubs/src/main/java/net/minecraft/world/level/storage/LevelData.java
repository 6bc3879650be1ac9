// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData, written from the mod's calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** The saved state of the world: clocks, weather, spawn, rules (the overworld's; other dimensions share it). */
public class LevelData {
    public final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    public long gameTime, dayTime;
    public boolean raining, thundering, hardcore;
    public int clearWeatherTime, rainTime, thunderTime;
    /** 0 peaceful .. 3 hard. */
    public int difficulty = 2;
    public BlockPos spawnPos = new BlockPos(0, 64, 0);

    public boolean isHardcore() { return hardcore; }

    /**
     * Key names and types here are this stub's own: the game's level.dat stores game time as
     * "Time", uses lowercase "raining", "thundering" and "hardcore", and writes Difficulty as a
     * byte.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putLong("GameTime", gameTime); t.putLong("DayTime", dayTime);
        t.putBoolean("Raining", raining); t.putBoolean("Thundering", thundering); t.putBoolean("Hardcore", hardcore);
        t.putInt("ClearWeatherTime", clearWeatherTime); t.putInt("RainTime", rainTime); t.putInt("ThunderTime", thunderTime);
        t.putInt("Difficulty", difficulty);
        t.put("GameRules", gameRules.createTag());
        t.putInt("SpawnX", spawnPos.getX()); t.putInt("SpawnY", spawnPos.getY()); t.putInt("SpawnZ", spawnPos.getZ());
        return t;
    }
    public void load(CompoundTag t) {
        gameTime = t.getLong("GameTime"); dayTime = t.getLong("DayTime");
        raining = t.getBoolean("Raining"); thundering = t.getBoolean("Thundering"); hardcore = t.getBoolean("Hardcore");
        clearWeatherTime = t.getInt("ClearWeatherTime"); rainTime = t.getInt("RainTime"); thunderTime = t.getInt("ThunderTime");
        difficulty = t.getInt("Difficulty");
        spawnPos = new BlockPos(t.getInt("SpawnX"), t.getInt("SpawnY"), t.getInt("SpawnZ"));
        gameRules.loadFrom(t.getCompound("GameRules"));
    }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
}
