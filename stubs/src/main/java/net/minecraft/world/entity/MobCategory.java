// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory, written from the mod's calls.
package net.minecraft.world.entity;

/** Spawn categories. */
public enum MobCategory {
    MONSTER("monster"),
    CREATURE("creature"),
    UNDERGROUND_WATER_CREATURE("underground_water_creature"),
    WATER_CREATURE("water_creature"),
    WATER_AMBIENT("water_ambient"),
    MISC("misc");

    private final String name;

    MobCategory(String name) {
        this.name = name;
    }

    public String getName() { return name; }

}
