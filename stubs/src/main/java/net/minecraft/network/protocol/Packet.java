// Stand-in for Minecraft's Packet, written from the mod's calls.
package net.minecraft.network.protocol;

/** A vanilla network packet (the stand-in hands them to ServerChunkCache's listeners). */
public interface Packet<T> {
}
