package com.lanvetix.wanderers.companion.home;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Scans around a companion for a bed worth sleeping in.
 *
 * A usable bed is a loaded, unoccupied head half that no other companion
 * has claimed.
 */
public final class BedFinder {

    private BedFinder() {}

    /** Is this head block a bed a companion can curl up in right now. */
    public static boolean isUsable(Level level, BlockPos pos, CompanionProgress store,
                                   ResourceLocation asker) {
        // Unloaded positions are refused before the block state is read.
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return false;
        if (state.getValue(BedBlock.PART) != BedPart.HEAD) return false;
        if (state.getValue(BedBlock.OCCUPIED)) return false;
        String dim = level.dimension().location().toString();
        // Claims are kept per dimension; whether the asker's own claim counts is decided by the
        // store.
        return !store.isBedClaimed(pos, dim, asker);
    }

    /** Is this block the head half of a bed. */
    public static boolean isBedHead(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BedBlock
            && state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    /** Given either half of a bed, find the head. Null if it is not a bed. */
    public static BlockPos toHead(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return null;
        if (state.getValue(BedBlock.PART) == BedPart.HEAD) return pos;
        // A foot half points toward its head along FACING; if that block is not a head, the bed is
        // broken and null is returned.
        BlockPos head = pos.relative(state.getValue(BedBlock.FACING));
        return isBedHead(level, head) ? head : null;
    }

    /**
     * A free bed inside a base's footprint.
     */
    public static BlockPos findFreeIn(ServerLevel level, HomeBase home,
                                      ResourceLocation asker,
                                      CompanionEntity askerEntity) {
        return findFree(level, home.center(), home.halfX(), home.halfZ(), asker, askerEntity,
            java.util.Set.of());
    }

    /**
     * A free bed near {@code center}.
     */
    public static BlockPos findFree(ServerLevel level, BlockPos center,
                                    int halfX, int halfZ, ResourceLocation asker,
                                    CompanionEntity askerEntity) {
        return findFree(level, center, halfX, halfZ, asker, askerEntity, java.util.Set.of());
    }

    /**
     * The free bed nearest {@code center} within the box, skipping any in
     * {@code refused}.
     */
    public static BlockPos findFree(ServerLevel level, BlockPos center,
                                    int halfX, int halfZ, ResourceLocation asker,
                                    CompanionEntity askerEntity,
                                    java.util.Set<BlockPos> refused) {
        CompanionProgress store = CompanionProgress.get(level);
        // Peers are gathered over the larger half-extent, so a long, thin box still sees
        // companions off its short sides.
        int radius = Math.max(halfX, halfZ);
        // Skip beds another companion nearby is already heading for.
        java.util.Set<BlockPos> claimed = bedsClaimedByPeers(level, center, radius, askerEntity);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // Vertical reach follows the larger half-extent but is capped at 8 blocks up and down.
        int ry = Math.min(radius, 8);
        int minX = center.getX() - halfX, maxX = center.getX() + halfX;
        int minZ = center.getZ() - halfZ, maxZ = center.getZ() + halfZ;
        int minY = center.getY() - ry, maxY = center.getY() + ry;

        // Walk the loaded chunks that touch the box, and only the block
        // entities they actually hold.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // getChunkNow returns only chunks already loaded, so the scan never loads or
                // generates chunks; unloaded ones are skipped.
                net.minecraft.world.level.chunk.LevelChunk chunk =
                    level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // Beds are block entities, so only these positions are checked rather than every
                // block in the box.
                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    if (pos.getX() < minX || pos.getX() > maxX
                            || pos.getZ() < minZ || pos.getZ() > maxZ
                            || pos.getY() < minY || pos.getY() > maxY) continue;
                    if (!isUsable(level, pos, store, asker)) continue;
                    if (claimed.contains(pos)) continue;
                    if (refused.contains(pos)) continue;
                    // Ties keep the first bed found, which depends on chunk and map order.
                    double d = pos.distSqr(center);
                    // immutable() keeps a stable copy of the stored position.
                    if (d < bestDist) { bestDist = d; best = pos.immutable(); }
                }
            }
        }
        return best;
    }

    /** Sleep target beds of the other companions around {@code center}. */
    private static java.util.Set<BlockPos> bedsClaimedByPeers(
            ServerLevel level, BlockPos center, int radius, CompanionEntity askerEntity) {
        // With no asking entity, peer claims are not checked at all.
        if (askerEntity == null) return java.util.Set.of();
        net.minecraft.world.phys.AABB box =
            new net.minecraft.world.phys.AABB(center).inflate(radius + 4);
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        for (CompanionEntity e : level.getEntitiesOfClass(CompanionEntity.class, box,
                c -> c != askerEntity)) {
            BlockPos b = e.getSleepTargetBed();
            if (b != null) out.add(b);
        }
        return out;
    }
}
