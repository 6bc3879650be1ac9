// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BlockPosTracker, written from the mod's calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A fixed spot: a block (its centre) or an exact point. */
public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;
    private final Vec3 centre;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.immutable();
        this.centre = Vec3.atCenterOf(pos);
    }

    public BlockPosTracker(Vec3 point) {
        this.pos = BlockPos.containing(point);
        this.centre = point;
    }

    @Override
    public Vec3 currentPosition() { return centre; }

    @Override
    public BlockPos currentBlockPosition() { return pos; }
}
