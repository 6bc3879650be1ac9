// Stand-in for net.neoforged.neoforge.event.entity.EntityJoinLevelEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
