// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.PositionTracker, written from the mod's calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A position a mob may walk to or look at. */
public interface PositionTracker {
    Vec3 currentPosition();

    BlockPos currentBlockPosition();
}
