// Stand-in for net.minecraft.network.codec.StreamCodec, written from the mod's calls.
package net.minecraft.network.codec;

public class StreamCodec {
}
