// Stand-in for net.neoforged.neoforge.event.level.BlockEvent, written from the mod's calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
}
