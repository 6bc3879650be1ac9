// Stand-in for net.minecraft.world.level.gameevent.GameEventListener, written from the mod's calls.
package net.minecraft.world.level.gameevent;

public class GameEventListener {
}
