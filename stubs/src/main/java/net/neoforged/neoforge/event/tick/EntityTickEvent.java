// Stand-in for net.neoforged.neoforge.event.tick.EntityTickEvent, written from the mod's calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
}
