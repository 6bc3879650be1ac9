// Stand-in for net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundTeleportEntityPacket {
}
