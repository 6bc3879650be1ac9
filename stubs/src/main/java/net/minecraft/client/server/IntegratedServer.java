// Stand-in for net.minecraft.client.server.IntegratedServer, written from the mod's calls.
package net.minecraft.client.server;

public class IntegratedServer {
}
