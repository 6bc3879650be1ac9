// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

/** What a cell is to a walking mob, with its default cost (negative: impassable). */
public enum PathType {
    BLOCKED(-1f), OPEN(0f), WALKABLE(0f), WALKABLE_DOOR(0f), TRAPDOOR(0f), POWDER_SNOW(-1f), DANGER_POWDER_SNOW(0f),
    FENCE(-1f), LAVA(-1f), WATER(8f), WATER_BORDER(8f), RAIL(0f), DANGER_FIRE(8f), DAMAGE_FIRE(16f), DAMAGE_CAUTIOUS(0f),
    DOOR_OPEN(0f), DOOR_WOOD_CLOSED(-1f), DOOR_IRON_CLOSED(-1f), LEAVES(-1f);

    private final float malus;

    PathType(float malus) { this.malus = malus; }

    public float getMalus() { return malus; }
}
