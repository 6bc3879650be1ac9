// Stand-in for net.minecraft.server.network.Filterable, written from the mod's calls.
package net.minecraft.server.network;

public class Filterable {
}
