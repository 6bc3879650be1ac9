// Stand-in for net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

public class CanPlayerSleepEvent {
}
