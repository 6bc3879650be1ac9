// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus; collects where and when each entity type may spawn naturally. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    /** One registered rule. */
    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap,
                                              SpawnPlacements.SpawnPredicate<T> predicate) {}

    private final Map<EntityType<?>, Placement<?>> placements;

    public RegisterSpawnPlacementsEvent(Map<EntityType<?>, Placement<?>> placements) { this.placements = placements; }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        Placement<?> old = placements.get(type);
        if (old == null || operation == Operation.REPLACE) {
            placements.put(type, new Placement<>(placementType, heightmap, predicate));
            return;
        }
        @SuppressWarnings("unchecked") SpawnPlacements.SpawnPredicate<T> prev = (SpawnPlacements.SpawnPredicate<T>) old.predicate();
        SpawnPlacements.SpawnPredicate<T> combined = operation == Operation.AND
                ? (t, l, s, p, r) -> prev.test(t, l, s, p, r) && predicate.test(t, l, s, p, r)
                : (t, l, s, p, r) -> prev.test(t, l, s, p, r) || predicate.test(t, l, s, p, r);
        placements.put(type, new Placement<>(old.placementType(), old.heightmap(), combined));
    }

    public enum Operation { REPLACE, AND, OR }
}
