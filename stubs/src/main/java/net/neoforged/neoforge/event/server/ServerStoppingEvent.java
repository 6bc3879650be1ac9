// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent, written from the mod's calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired when the server begins to stop, before the levels are saved. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
