// Stand-in for net.neoforged.neoforge.event.tick.LevelTickEvent, written from the mod's calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
