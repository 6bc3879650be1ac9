// Stand-in for net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent, written from the mod's calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
