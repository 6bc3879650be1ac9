// Stand-in for net.neoforged.neoforge.network.PacketDistributor, written from the mod's calls.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
