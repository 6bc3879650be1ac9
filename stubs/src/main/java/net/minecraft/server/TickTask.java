// Stand-in for net.minecraft.server.TickTask, written from the mod's calls.
package net.minecraft.server;

public class TickTask {
}
