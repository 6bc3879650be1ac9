// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf, written from the mod's calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
