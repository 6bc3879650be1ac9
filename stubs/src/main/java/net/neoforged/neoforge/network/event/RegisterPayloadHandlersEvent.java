// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent, written from the mod's calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
