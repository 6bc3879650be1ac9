// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathfindingContext, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** The level and mob of one path search. */
public class PathfindingContext {
    private final Level level;
    private final Mob mob;

    public PathfindingContext(Level level, Mob mob) { this.level = level; this.mob = mob; }

    public Level level() { return level; }
}
