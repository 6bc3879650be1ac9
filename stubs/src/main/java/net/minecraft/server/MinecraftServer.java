// Stand-in for net.minecraft.server.MinecraftServer, written from the mod's calls.
package net.minecraft.server;

public class MinecraftServer {
}
