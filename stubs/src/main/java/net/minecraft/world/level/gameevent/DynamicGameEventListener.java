// Stand-in for Minecraft's net.minecraft.world.level.gameevent.DynamicGameEventListener, written from the mod's calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.server.level.ServerLevel;

/** A listener that an entity carries; the level adds it when the entity joins and removes it when it leaves. */
public class DynamicGameEventListener<T extends GameEventListener> {
    private final T listener;

    public DynamicGameEventListener(T listener) { this.listener = listener; }

    public void add(ServerLevel level) { level.addGameEventListener(listener); }
    public void remove(ServerLevel level) { level.removeGameEventListener(listener); }
}
