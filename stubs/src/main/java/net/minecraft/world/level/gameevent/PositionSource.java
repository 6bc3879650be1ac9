// Stand-in for net.minecraft.world.level.gameevent.PositionSource, written from the mod's calls.
package net.minecraft.world.level.gameevent;

public class PositionSource {
}
