// Stand-in for net.neoforged.neoforge.event.tick.ServerTickEvent, written from the mod's calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
