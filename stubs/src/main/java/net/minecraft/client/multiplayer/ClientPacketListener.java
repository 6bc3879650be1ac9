// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener, written from the mod's calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
