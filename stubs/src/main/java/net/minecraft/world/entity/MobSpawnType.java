// Stand-in for Minecraft's net.minecraft.world.entity.MobSpawnType, written from the mod's calls.
package net.minecraft.world.entity;

/** Why a mob was spawned. */
public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, SPAWNER, EVENT, SPAWN_EGG, COMMAND
}
