// Stand-in for Minecraft's Packet, written from the mod's calls.
package net.minecraft.network.protocol;

/** A vanilla network packet. */
public interface Packet<T> {
    /** Runs the packet's effect on the receiving side's listener (may be null in the stand-in). */
    void handle(T listener);
}
