// Stand-in for net.neoforged.neoforge.client.event.InputEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
}
