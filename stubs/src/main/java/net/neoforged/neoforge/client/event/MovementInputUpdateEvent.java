// Stand-in for net.neoforged.neoforge.client.event.MovementInputUpdateEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent {
}
