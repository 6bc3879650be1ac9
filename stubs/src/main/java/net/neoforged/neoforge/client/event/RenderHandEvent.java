// Stand-in for net.neoforged.neoforge.client.event.RenderHandEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
