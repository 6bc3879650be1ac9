// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent, written from the mod's calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
