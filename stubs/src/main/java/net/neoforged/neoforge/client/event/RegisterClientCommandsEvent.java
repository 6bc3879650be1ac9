// Stand-in for net.neoforged.neoforge.client.event.RegisterClientCommandsEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
