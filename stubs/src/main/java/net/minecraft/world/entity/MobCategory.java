// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory, written from the mod's calls.
package net.minecraft.world.entity;

/** Spawn categories with their per-world caps. */
public enum MobCategory {
    MONSTER("monster", 70, false),
    CREATURE("creature", 10, true),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true),
    WATER_CREATURE("water_creature", 5, true),
    WATER_AMBIENT("water_ambient", 20, true),
    MISC("misc", -1, true);

    private final String name;
    private final int max;
    private final boolean isFriendly;

    MobCategory(String name, int max, boolean isFriendly) {
        this.name = name;
        this.max = max;
        this.isFriendly = isFriendly;
    }

    public String getName() { return name; }

    public int getMaxInstancesPerChunk() { return max; }

    public boolean isFriendly() { return isFriendly; }
}
