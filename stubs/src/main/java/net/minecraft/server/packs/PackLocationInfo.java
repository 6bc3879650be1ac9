// Stand-in for net.minecraft.server.packs.PackLocationInfo, written from the mod's calls.
package net.minecraft.server.packs;

public class PackLocationInfo {
}
