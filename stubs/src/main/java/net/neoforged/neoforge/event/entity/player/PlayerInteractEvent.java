// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerInteractEvent, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class RightClickItem {
    }
}
