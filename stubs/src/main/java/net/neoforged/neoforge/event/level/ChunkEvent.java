// Stand-in for net.neoforged.neoforge.event.level.ChunkEvent, written from the mod's calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
}
