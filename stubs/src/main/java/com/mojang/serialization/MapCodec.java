// Stand-in for com.mojang.serialization.MapCodec, written from the mod's calls.
package com.mojang.serialization;

public class MapCodec {
}
