// Stand-in for net.neoforged.neoforge.event.level.LevelEvent, written from the mod's calls.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}
