// Stand-in for net.minecraft.network.codec.ByteBufCodecs, written from the mod's calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
