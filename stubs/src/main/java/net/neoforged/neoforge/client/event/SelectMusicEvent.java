// Stand-in for net.neoforged.neoforge.client.event.SelectMusicEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class SelectMusicEvent {
}
