// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Walks back toward the restriction centre when outside it. */
public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private double wantedX, wantedY, wantedZ;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isWithinRestriction()) return false;
        Vec3 c = Vec3.atBottomCenterOf(mob.getRestrictCenter());
        Vec3 dir = c.subtract(mob.position());
        double len = dir.length();
        // Aims straight at the centre, capped at 16 blocks, and never fails; Minecraft picks a
        // random spot toward it and may find none.
        Vec3 to = len > 16.0 ? mob.position().add(dir.scale(16.0 / len)) : c;
        wantedX = to.x;
        wantedY = to.y;
        wantedZ = to.z;
        return true;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }
}
