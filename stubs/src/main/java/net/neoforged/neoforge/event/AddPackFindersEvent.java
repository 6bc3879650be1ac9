// Stand-in for net.neoforged.neoforge.event.AddPackFindersEvent, written from the mod's calls.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent {
}
