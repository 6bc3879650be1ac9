// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl, written from the mod's calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; the in-process client accepts every payload channel. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }
}
