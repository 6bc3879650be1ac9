// Stand-in for net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

public class RegisterSpawnPlacementsEvent {
}
