// Stand-in for net.neoforged.neoforge.event.RegisterCommandsEvent, written from the mod's calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
