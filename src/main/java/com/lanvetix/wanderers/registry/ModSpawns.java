/*
 * Registers, at mod setup, the ground spawn rule for the companion entity type, replacing any
 * existing rule, with a check that lets spawners and spawn eggs through and otherwise requires a
 * dry, lit spot above a block valid for spawning.
 */
package com.lanvetix.wanderers.registry;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/** Spawn placement rules for the wanderer. */
@EventBusSubscriber(modid = "wanderers", bus = EventBusSubscriber.Bus.MOD)
public final class ModSpawns {

    /**
     * Checked with getRawBrightness at darkening 0, which takes the larger of sky and block light
     * as if at full day, so an open surface passes even at night.
     */
    private static final int MIN_LIGHT = 8;

    private ModSpawns() {
    }

    @SubscribeEvent
    static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(
                ModEntities.COMPANION.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                ModSpawns::canWandererSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static boolean canWandererSpawn(EntityType<CompanionEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (spawnType == MobSpawnType.SPAWNER || spawnType == MobSpawnType.SPAWN_EGG) {
            return true;
        }
        // Both the foot block and the block above must hold no fluid, so water or waterlogged
        // blocks reject the spawn.
        if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.above()).isEmpty()) {
            return false;
        }
        if (level.getRawBrightness(pos, 0) < MIN_LIGHT) {
            return false;
        }
        BlockPos below = pos.below();
        return level.getBlockState(below).isValidSpawn(level, below, type);
    }
}
