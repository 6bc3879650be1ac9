// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEventListener, written from the mod's calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Hears game events within its radius of where its source is. */
public interface GameEventListener {
    PositionSource getListenerSource();
    int getListenerRadius();
    /** True when the listener consumed the event. */
    boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context ctx, Vec3 pos);
}
