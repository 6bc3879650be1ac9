// Stand-in for net.neoforged.neoforge.event.server.ServerStoppingEvent, written from the mod's calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
