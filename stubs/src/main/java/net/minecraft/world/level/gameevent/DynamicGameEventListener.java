// Stand-in for net.minecraft.world.level.gameevent.DynamicGameEventListener, written from the mod's calls.
package net.minecraft.world.level.gameevent;

public class DynamicGameEventListener {
}
