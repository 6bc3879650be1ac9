// Stand-in for net.minecraft.world.entity.MobSpawnType, written from the mod's calls.
package net.minecraft.world.entity;

public class MobSpawnType {
}
