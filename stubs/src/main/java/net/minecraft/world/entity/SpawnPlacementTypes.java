// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes, written from the mod's calls.
package net.minecraft.world.entity;

/** The placement kinds the mod uses. */
public interface SpawnPlacementTypes {
    /** Solid ground below, free (no solid block, no fluid) at feet and head. */
    SpawnPlacementType ON_GROUND = (level, pos, type) -> {
        if (level.getBlockState(pos.below()).isAir() || !level.getFluidState(pos.below()).isEmpty()) return false;
        return free(level, pos) && free(level, pos.above());
    };

    private static boolean free(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        var state = level.getBlockState(pos);
        return (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) && level.getFluidState(pos).isEmpty();
    }
}
