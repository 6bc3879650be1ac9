// Stand-in for net.neoforged.neoforge.client.event.ViewportEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
}
