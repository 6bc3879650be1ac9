// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos, written from the mod's calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Random walk targets around a mob, scored by the mob's walk-target value; null when none fits. */
public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return best(mob, horizontal, vertical, null, true);
    }

    /** A spot roughly away from the given position. */
    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 dir = mob.position().subtract(avoid);
        return best(mob, horizontal, vertical, dir, true);
    }

    @Nullable
    private static Vec3 best(PathfinderMob mob, int h, int v, @Nullable Vec3 dir, boolean restrict) {
        RandomSource rnd = mob.getRandom();
        Vec3 bestPos = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 10; i++) {
            int dx = rnd.nextInt(2 * h + 1) - h, dy = rnd.nextInt(2 * v + 1) - v, dz = rnd.nextInt(2 * h + 1) - h;
            if (dir != null && dir.horizontalDistanceSqr() > 1.0E-6 && dx * dir.x + dz * dir.z < 0) {
                dx = -dx;
                dz = -dz;
            }
            BlockPos pos = standable(mob, mob.blockPosition().offset(dx, dy, dz));
            if (pos == null || (restrict && mob.hasRestriction() && !mob.isWithinRestriction(pos))) continue;
            float score = mob.getWalkTargetValue(pos);
            if (score > bestScore) {
                bestScore = score;
                bestPos = Vec3.atBottomCenterOf(pos);
            }
        }
        return bestPos;
    }

    /** Moves the spot up out of solid blocks and down onto ground (a few blocks at most). */
    @Nullable
    private static BlockPos standable(PathfinderMob mob, BlockPos pos) {
        var level = mob.level();
        for (int up = 0; up < 8 && !level.getBlockState(pos).isAir(); up++) pos = pos.above();
        if (!level.getBlockState(pos).isAir()) return null;
        for (int down = 0; down < 8 && level.getBlockState(pos.below()).isAir(); down++) pos = pos.below();
        return level.getBlockState(pos.below()).isAir() ? null : pos;
    }
}
