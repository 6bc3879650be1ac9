// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload, written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

public class CustomPacketPayload {
}
