// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.LevelTickEvent, written from the mod's calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Fired before and after each level's tick, on both sides. */
public abstract class LevelTickEvent extends LevelEvent {
    private final Level level;

    protected LevelTickEvent(Level level) {
        super(level);
        this.level = level;
    }

    @Override
    public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent {
        public Pre(Level level) { super(level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(Level level) { super(level); }
    }
}
