// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/** A mob that walks by path navigation and scores positions for random strolling. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

    public float getWalkTargetValue(BlockPos pos) { return getWalkTargetValue(pos, level()); }

    public float getWalkTargetValue(BlockPos pos, LevelReader level) { return 0.0F; }

}
