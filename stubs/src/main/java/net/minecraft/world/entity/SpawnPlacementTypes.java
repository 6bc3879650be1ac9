// Stand-in for net.minecraft.world.entity.SpawnPlacementTypes, written from the mod's calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}
