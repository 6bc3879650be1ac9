// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class PlayerChangedDimensionEvent {
    }
}
