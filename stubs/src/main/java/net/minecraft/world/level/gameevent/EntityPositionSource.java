// Stand-in for net.minecraft.world.level.gameevent.EntityPositionSource, written from the mod's calls.
package net.minecraft.world.level.gameevent;

public class EntityPositionSource {
}
