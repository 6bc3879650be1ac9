// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate: temperature and whether it rains (snows when cold). */
public class Biome {
    private final float temperature;
    private final boolean precipitation;

    public Biome(float temperature, boolean precipitation) { this.temperature = temperature; this.precipitation = precipitation; }

    public boolean hasPrecipitation() { return precipitation; }
    /** Colder with height above sea level. */
    public float getTemperature(BlockPos pos) { return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.00125f : temperature; }
    public boolean coldEnoughToSnow(BlockPos pos) { return getTemperature(pos) < 0.15f; }
}
