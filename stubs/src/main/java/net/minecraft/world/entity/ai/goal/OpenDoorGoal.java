// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.OpenDoorGoal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Opens a closed wooden door right on the mob's path, and (if asked) closes it again once past. */
public class OpenDoorGoal extends Goal {
    protected final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos = BlockPos.ZERO;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        var path = mob.getNavigation().getPath();
        // Here the goal may start without horizontal collision while navigation still runs;
        // Minecraft requires the mob to be colliding horizontally.
        if (path == null || path.isDone() || !mob.horizontalCollision && mob.getNavigation().isDone()) return false;
        for (int i = 0; i < Math.min(path.getNextNodeIndex() + 2, path.getNodeCount()); i++) {
            BlockPos p = path.getNodePos(i);
            if (mob.distanceToSqr(p.getX() + 0.5, mob.getY(), p.getZ() + 0.5) > 2.25) continue;
            if (isClosedWoodenDoor(p)) {
                doorPos = p;
                return true;
            }
        }
        return false;
    }

    private boolean isClosedWoodenDoor(BlockPos pos) {
        BlockState s = mob.level().getBlockState(pos);
        return s.getBlock() instanceof DoorBlock d && d.type().canOpenByHand() && !s.getValue(DoorBlock.OPEN);
    }

    private void setOpen(boolean open) {
        BlockState s = mob.level().getBlockState(doorPos);
        if (s.getBlock() instanceof DoorBlock d) d.setOpen(mob, mob.level(), s, doorPos, open);
    }

    @Override
    public boolean canContinueToUse() { return closeDoor && forgetTime > 0; }

    @Override
    public void start() {
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void stop() {
        if (closeDoor) setOpen(false);
    }

    @Override
    public void tick() { forgetTime--; }
}
