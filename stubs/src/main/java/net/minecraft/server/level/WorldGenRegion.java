// Stand-in for net.minecraft.server.level.WorldGenRegion, written from the mod's calls.
package net.minecraft.server.level;

public class WorldGenRegion {
}
