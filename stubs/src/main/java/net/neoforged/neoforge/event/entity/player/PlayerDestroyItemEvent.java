// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerDestroyItemEvent {
}
