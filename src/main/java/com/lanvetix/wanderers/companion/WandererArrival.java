package com.lanvetix.wanderers.companion;

import com.mojang.datafixers.util.Pair;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * # Leaving the Hollow
 *
 * Decides where each unmet wanderer is to be met, based on her haunt, and
 * gives her a body once a player comes close to that spot. A wanderer may
 * be called through near a player, forced to a given distance, summoned
 * next to a position, placed inside a saloon, or picked up by a natural
 * spawn in a fitting biome.
 */
@EventBusSubscriber(modid = "wanderers")
public final class WandererArrival {

    /**
     * Static holder only; every member is static.
     */
    private WandererArrival() {
    }

    /** Minimum distance from the player a wanderer turns up at. */
    private static final int MIN_DISTANCE = 220;
    /** Maximum distance from the player a wanderer turns up at. */
    private static final int MAX_DISTANCE = 520;
    /** How close a player must come before an arrived wanderer shows a face. */
    private static final double MATERIALISE_RANGE = 96.0D;
    /** How far a wanderer may wander from her arrival point before she heads back. */
    private static final int ARRIVAL_LEASH = 20;
    /** Attempts to find a good spot before giving up for this request. */
    private static final int PLACEMENT_TRIES = 24;
    /** How far to search for a matching biome from the chosen direction. */
    private static final int HAUNT_SEARCH = 2048;

    /** Game ticks that must pass after a crossing before another may be
     *  made (80 minutes of game time). */
    public static final int CROSSING_COOLDOWN = 20 * 60 * 80;

    /** Minimum horizontal gap between the two halves of a bond. */
    private static final int BOND_SEPARATION = 800;
    /** Minimum horizontal gap between any two placed strangers. */
    private static final int CROSSING_SEPARATION = 500;

    /** How often, in ticks, to check whether it is time to arrive. */
    private static final int CHECK_INTERVAL = 40;
    /**
     * Counts server ticks across all levels, not per level. It is held in memory only and starts
     * again from zero after a restart.
     */
    private static int tickCounter;

    /** Call a random unmet wanderer through somewhere away from the player. */
    public static ResourceLocation callThrough(ServerLevel level, ServerPlayer player) {
        // Only strangers with a haunt, not yet arrived and available in this world. If none are
        // left, nothing is recorded and the cooldown is not started.
        List<CompanionProfile> available = unmet(level);
        if (available.isEmpty()) {
            return null;
        }
        // nextInt needs a positive bound, which the empty check above guarantees.
        CompanionProfile pick = available.get(level.getRandom().nextInt(available.size()));
        BlockPos spot = chooseSpot(level, player.blockPosition(), pick);
        if (spot == null) {
            return null;
        }
        CompanionProgress progress = CompanionProgress.get(level);
        // The spot is only a target at y 0. The body is created later by onServerTick, once a
        // player comes within range.
        progress.setWanderPos(pick.id(), spot, dimensionOf(level));
        // Starts the crossing cooldown. This method does not check crossingReady itself.
        progress.markCrossing(level.getGameTime());
        return pick.id();
    }

    /**
     * Developer crossing: places <i>who</i> about {@code blocks} blocks away
     * from where {@code player} stands (at least 16). For a shrine-bound
     * wanderer only the nearest shrine position is reported and nothing is
     * recorded.
     */
    public static BlockPos forceCrossing(ServerLevel level, ServerPlayer player,
                                         CompanionProfile who, int blocks) {
        // Floored at 16 so the distance always counts as pinned. A value of 0 or below would make
        // chooseSpot fall back to a random 220–519 distance.
        BlockPos spot = chooseSpot(level, player.blockPosition(), who,
                Math.max(16, blocks));
        if (spot == null) {
            return null;
        }
        // Shrine-bound: the position is only reported. No wander position is stored and the
        // cooldown is untouched.
        if (WandererShrine.of(who.id()) != null) {
            Wanderers.LOGGER.info("[Wanderers] (dev) nearest {} fountain is at {}",
                    who.id(), spot);
            return spot;
        }
        CompanionProgress progress = CompanionProgress.get(level);
        progress.setWanderPos(who.id(), spot, dimensionOf(level));
        progress.markCrossing(level.getGameTime());
        Wanderers.LOGGER.info("[Wanderers] (dev) {} called through at {}",
                who.id(), spot);
        return spot;
    }

    /**
     * ## Remaining crossing cooldown, in game ticks (0 if ready)
     *
     * Zero when no crossing has been made yet.
     */
    public static long crossingCooldownLeft(ServerLevel level) {
        long last = CompanionProgress.get(level).lastCrossingTick();
        // Long.MIN_VALUE marks "never crossed". Without this check, getGameTime() - Long.MIN_VALUE
        // overflows to a negative number, and the cooldown would never run out.
        if (last == Long.MIN_VALUE) {
            return 0;
        }
        long elapsed = level.getGameTime() - last;
        // CROSSING_COOLDOWN is 96000 ticks. With 90000 elapsed this gives 6000. Once 96000 or more
        // have elapsed it is clamped to 0.
        return Math.max(0, CROSSING_COOLDOWN - elapsed);
    }

    /** Whether a fresh crossing may be made right now. */
    public static boolean crossingReady(ServerLevel level) {
        return crossingCooldownLeft(level) <= 0;
    }

    /**
     * Every wanderer who can still arrive: her haunt is known, she is still
     * a stranger, she has not arrived yet and she is available in this world.
     */
    public static List<CompanionProfile> unmet(ServerLevel level) {
        CompanionProgress progress = CompanionProgress.get(level);
        List<CompanionProfile> out = new ArrayList<>();
        for (CompanionProfile p : CompanionRegistry.all()) {
            if (WandererHaunt.of(p.id()) == null) {
                continue;
            }
            // Recruited wanderers, and strangers whose body already arrived, cannot be called
            // through again.
            if (progress.stage(p.id()) != RecruitStage.STRANGER
                    || progress.hasArrived(p.id())) {
                continue;
            }
            if (!CompanionStorage.availableInWorld(p.id())) {
                continue;
            }
            out.add(p);
        }
        return out;
    }

    /** A haunt-biome position roughly a distance away, or null if none found. */
    private static BlockPos chooseSpot(ServerLevel level, BlockPos origin, CompanionProfile pick) {
        return chooseSpot(level, origin, pick, 0);
    }

    private static BlockPos chooseSpot(ServerLevel level, BlockPos origin,
                                       CompanionProfile pick, int pinnedDistance) {
        // A shrine-bound wanderer has no biome to search for: the nearest
        // shrine structure is her spot.
        var shrineTag = WandererShrine.tagOf(pick.id());
        if (shrineTag != null) {
            // Shrine-bound wanderers ignore both the origin distance and pinnedDistance: the
            // nearest structure within a 100-chunk search wins.
            return level.findNearestMapStructure(shrineTag, origin, 100, false);
        }
        WandererHaunt haunt = WandererHaunt.of(pick.id());
        if (haunt == null) {
            return null;
        }
        // Town wanderers are placed at a saloon or near a village first.
        if (haunt == WandererHaunt.TOWN) {
            // The town path also ignores pinnedDistance and the 220-block minimum.
            BlockPos town = townSpot(level, origin, pick);
            if (town != null) {
                return town;
            }
            // No town nearby: fall back to the biome search.
        }
        RandomSource random = level.getRandom();

        for (int attempt = 0; attempt < PLACEMENT_TRIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // nextInt excludes its bound, so an unpinned distance lies in 220..519 blocks.
            int distance = pinnedDistance > 0
                    ? pinnedDistance
                    : MIN_DISTANCE + random.nextInt(MAX_DISTANCE - MIN_DISTANCE);
            // y 64 is only the centre of the 3D biome search. The height is settled later from
            // heightmaps.
            BlockPos roughly = new BlockPos(
                    origin.getX() + (int) (Math.cos(angle) * distance),
                    64,
                    origin.getZ() + (int) (Math.sin(angle) * distance));

            // Searches up to 2048 blocks around the target, in 32-block horizontal and 64-block
            // vertical steps. The biome found may therefore lie far nearer to or farther from the
            // origin than the chosen distance.
            Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(
                    biome -> biome.is(haunt.biomes), roughly, HAUNT_SEARCH, 32, 64);
            if (found != null) {
                // Stored at y 0. groundNear or saloonFloor finds the standing height when she
                // materialises.
                BlockPos at = new BlockPos(found.getFirst().getX(), 0, found.getFirst().getZ());
                // Without a pinned distance the spot must not lie closer
                // than the minimum distance to the origin.
                if (pinnedDistance <= 0
                        && at.distSqr(new BlockPos(origin.getX(), 0, origin.getZ()))
                        < (double) (MIN_DISTANCE * MIN_DISTANCE)) {
                    // A rejected spot uses up one of the 24 attempts.
                    continue;
                }
                if (level.getWorldBorder().isWithinBounds(at) && farFromOthers(level, pick, at)) {
                    return at;
                }
            }
        }
        // All 24 attempts failed; the caller records nothing.
        return null;
    }

    /** The saloon structure a town wanderer is placed in. */
    public static final TagKey<Structure> SALOON =
            TagKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("wanderers", "saloon"));

    /** Search radii for a saloon and for a village. */
    private static final int SALOON_SEARCH = 32;
    /**
     * Both radii are in chunks. 32 chunks is 512 blocks, which matches the cap in nearestSaloon;
     * 48 chunks is 768 blocks.
     */
    private static final int VILLAGE_SEARCH = 48;

    /** Ring radius searched for standable ground. */
    private static final int GROUND_SEARCH = 8;

    private static BlockPos townSpot(ServerLevel level, BlockPos origin, CompanionProfile pick) {
        // Prefer the nearest saloon in reach.
        BlockPos saloon = nearestSaloon(level, origin);
        if (saloon != null) {
            return saloon;
        }
        // Otherwise a spot around the nearest village.
        BlockPos village = level.findNearestMapStructure(StructureTags.VILLAGE, origin, VILLAGE_SEARCH, false);
        // With no village either, chooseSpot falls back to the haunt biome search.
        if (village == null) {
            return null;
        }
        RandomSource random = level.getRandom();

        for (int attempt = 0; attempt < PLACEMENT_TRIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // 24 + nextInt(41) places her 24..64 blocks from the village centre.
            int out = 24 + random.nextInt(41);
            BlockPos spot = new BlockPos(
                    village.getX() + (int) (Math.cos(angle) * out),
                    0,
                    village.getZ() + (int) (Math.sin(angle) * out));
            // Village spots are not held to the 220-block minimum from the origin.
            if (level.getWorldBorder().isWithinBounds(spot) && farFromOthers(level, pick, spot)) {
                return spot;
            }
        }
        return null;
    }

    /** The nearest saloon inside the world border and within 512 blocks
     *  horizontally of {@code origin}, at y 0, or null. */
    public static BlockPos nearestSaloon(ServerLevel level, BlockPos origin) {
        BlockPos saloon = level.findNearestMapStructure(SALOON, origin, SALOON_SEARCH, false);
        if (saloon == null || !level.getWorldBorder().isWithinBounds(saloon)) {
            return null;
        }
        // The chunk search covers a square, so its corners can exceed 512 blocks. Using the
        // saloon's own y on both sides keeps the check horizontal.
        if (saloon.distSqr(new BlockPos(origin.getX(), saloon.getY(), origin.getZ()))
                > 512.0 * 512.0) {
            return null;
        }
        // Stored at y 0 like every other chosen spot.
        return new BlockPos(saloon.getX(), 0, saloon.getZ());
    }

    /** A roofed, standable floor spot inside the saloon near {@code where},
     *  closest to the saloon's centre, or null if none is found. */
    private static BlockPos saloonFloor(ServerLevel level, BlockPos where) {
        // Stored spots sit at y 0, so the lookup is lifted to the surface height. At y 0 it would
        // miss saloon pieces above ground.
        StructureStart starts = level.structureManager().getStructureWithPieceAt(
                level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, where), SALOON);
        if (starts == null || !starts.isValid()) {
            // Not directly on a saloon piece: probe a grid around the spot.
            for (int dx = -16; dx <= 16 && (starts == null || !starts.isValid()); dx += 8) {
                for (int dz = -16; dz <= 16 && (starts == null || !starts.isValid()); dz += 8) {
                    starts = level.structureManager().getStructureWithPieceAt(
                            level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE,
                                    where.offset(dx, 0, dz)), SALOON);
                }
            }
        }
        BoundingBox box;
        if (starts != null && starts.isValid()) {
            box = starts.getBoundingBox();
        } else {
            // No structure found: scan a fixed box around the spot instead.
            BlockPos top = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, where);
            // Fallback box: 25×25 blocks around the spot, from 14 below the surface to 2 above it.
            box = new BoundingBox(where.getX() - 12, top.getY() - 14,
                    where.getZ() - 12, where.getX() + 12, top.getY() + 2,
                    where.getZ() + 12);
        }
        BlockPos centre = starts != null && starts.isValid()
                ? box.getCenter() : where;
        BlockPos best = null;
        double bestSqr = Double.MAX_VALUE;
        // The outer shell of the box is skipped, so x and z run from min+1 to max-1. y stops two
        // short of maxY so the block overhead is still inside the box.
        for (int x = box.minX() + 1; x < box.maxX(); x++)
            for (int z = box.minZ() + 1; z < box.maxZ(); z++)
                for (int y = box.minY() + 1; y < box.maxY() - 1; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockState(p.below()).isSolidRender(level, p.below())
                            && level.getBlockState(p).isAir()
                            && level.getBlockState(p.above()).isAir()) {
                        // A floor with two blocks of air counts only if
                        // something covers it within a few blocks above.
                        boolean roofed = false;
                        // p and p.above() are air, so the roof is sought from p.above(2) up to
                        // p.above(6). That is within five blocks over her head.
                        for (int up = 2; up <= 6 && !roofed; up++) {
                            roofed = !level.getBlockState(p.above(up)).isAir();
                        }
                        if (roofed) {
                            // A 3D distance, so a floor level nearer the centre's height is
                            // preferred.
                            double d = p.distSqr(centre);
                            if (d < bestSqr) { bestSqr = d; best = p; }
                            // Leaves only the y loop, so each column offers just its lowest roofed
                            // floor.
                            break;
                        }
                    }
                }
        return best;
    }

    /**
     * True if {@code spot} keeps its distance from every other stranger who
     * already has a position: the bond partner at BOND_SEPARATION, everyone
     * else at CROSSING_SEPARATION.
     */
    private static boolean farFromOthers(ServerLevel level, CompanionProfile who, BlockPos spot) {
        CompanionProgress progress = CompanionProgress.get(level);
        ResourceLocation partner = bondPartner(who);
        for (CompanionProfile other : CompanionRegistry.all()) {
            if (other.id().equals(who.id())) {
                continue;
            }
            BlockPos theirs = progress.wanderPos(other.id());
            // Only strangers with a position count. Recruited companions' old spots do not block
            // placement.
            if (theirs == null || progress.stage(other.id()) != RecruitStage.STRANGER) {
                continue;
            }
            int keep = other.id().equals(partner) ? BOND_SEPARATION : CROSSING_SEPARATION;
            double dx = spot.getX() - theirs.getX();
            double dz = spot.getZ() - theirs.getZ();
            // Squared compare done in double: 800² = 640000 for the bond partner, 500² = 250000
            // for anyone else.
            if (dx * dx + dz * dz < (double) keep * keep) {
                return false;
            }
        }
        return true;
    }

    /** The other half of a bond, if she has one — spirit↔body pairing. */
    private static ResourceLocation bondPartner(CompanionProfile who) {
        // A spirit's partner is the body she names. A body's partner is the first spirit naming
        // her, or null.
        if (who.isSpirit()) {
            return who.spiritOf();
        }
        for (CompanionProfile other : CompanionRegistry.all()) {
            if (other.isSpirit() && who.id().equals(other.spiritOf())) {
                return other.id();
            }
        }
        return null;
    }

    // --- Materialising when approached -------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every 40 ticks, about twice a second at 20 ticks per second.
        if (++tickCounter < CHECK_INTERVAL) {
            return;
        }
        tickCounter = 0;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            if (level.players().isEmpty()) {
                continue;
            }
            CompanionProgress progress = CompanionProgress.get(level);
            String here = dimensionOf(level);
            for (CompanionProfile p : CompanionRegistry.all()) {
                // Held-back wanderers get no body.
                if (CompanionRegistry.isHeldBack(p.id())) {
                    continue;
                }
                BlockPos pos = progress.wanderPos(p.id());
                // Positions are stored with a dimension string, which must equal dimensionOf for
                // this level.
                if (pos == null || !here.equals(progress.wanderDimension(p.id()))) {
                    continue;
                }
                // Materialise only without a body yet, with some player in
                // range and with entities loaded at the spot.
                if (progress.isEmbodied(p.id())
                        || nearbyPlayer(level, pos) == null
                        || !canSeeEntitiesAt(level, pos)) {
                    continue;
                }
                materialise(level, p, pos);
            }
        }
    }

    /** A player within materialise range of {@code where}, or null. */
    private static ServerPlayer nearbyPlayer(ServerLevel level, BlockPos where) {
        for (ServerPlayer sp : level.players()) {
            double dx = sp.getX() - where.getX();
            double dz = sp.getZ() - where.getZ();
            // Horizontal distance only, against 96² = 9216.
            if (dx * dx + dz * dz <= MATERIALISE_RANGE * MATERIALISE_RANGE) {
                return sp;
            }
        }
        return null;
    }

    /** Whether entities are loaded in the chunk at {@code where}. */
    private static boolean canSeeEntitiesAt(ServerLevel level, BlockPos where) {
        // Spawning is held back until the chunk's entities are loaded.
        return level.areEntitiesLoaded(ChunkPos.asLong(where));
    }

    /** Nudges {@code where} onto firm, dry, non-leafy ground near it. */
    private static BlockPos groundNear(ServerLevel level, BlockPos where) {
        // Searches rings of growing Chebyshev radius, 0 through 8, so nearer columns win. Only
        // cells on ring r pass the max(|dx|,|dz|) test.
        for (int r = 0; r <= GROUND_SEARCH; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r) {
                        // MOTION_BLOCKING_NO_LEAVES gives the first free block above the top
                        // non-leaf obstacle, so top.below() is the floor.
                        BlockPos top = level.getHeightmapPos(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, where.offset(dx, 0, dz));
                        BlockState floor = level.getBlockState(top.below());
                        // Not on a log or canopy, dry, with room to stand.
                        if (!floor.is(BlockTags.LOGS)
                                && !floor.is(BlockTags.LEAVES)
                                && floor.getFluidState().isEmpty()
                                && !level.getBlockState(top).isSuffocating(level, top)
                                && !level.getBlockState(top.above()).isSuffocating(level, top.above()))
                            return top;
                    }
        // No ring passed: the plain heightmap spot is returned without the floor checks.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, where);
    }

    /**
     * Places a fresh body of the wanderer on a saloon floor near
     * {@code near}, replacing any body she already has. Returns where she
     * was placed, null if no floor was found.
     */
    public static BlockPos placeInSaloon(ServerLevel level, CompanionProfile who, BlockPos near) {
        BlockPos at = saloonFloor(level, near);
        // No floor found: the existing body and position are left as they were.
        if (at == null) return null;
        // The old body is removed and the record cleared first, so the new body is the only one
        // recorded.
        unarrive(level, who.id());
        materialise(level, who, at, at);
        // For a shrine-bound wanderer, materialise places nothing, so this returns null after the
        // old record was cleared.
        return CompanionProgress.get(level).wanderPos(who.id());
    }

    /** Places a fresh body of the wanderer on dry ground between
     *  {@code min} and {@code max} blocks from {@code near}, replacing any
     *  body she already has. Returns where she was placed, or null. */
    public static BlockPos summonNear(ServerLevel level, CompanionProfile who, BlockPos near, int min, int max) {
        RandomSource random = level.getRandom();
        for (int i = 0; i < PLACEMENT_TRIES; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance lies in [min, max] inclusive. max must be at least min, or nextInt receives
            // a non-positive bound.
            int d = min + random.nextInt(max - min + 1);
            BlockPos dart = new BlockPos(near.getX() + (int) (Math.cos(angle) * d),
                    near.getY(), near.getZ() + (int) (Math.sin(angle) * d));
            // Only loaded chunks are probed, so the heightmap reads hit real terrain.
            if (level.getWorldBorder().isWithinBounds(dart) && level.hasChunkAt(dart)) {
                BlockPos ground = groundNear(level, dart);
                // groundNear's fallback can return a wet spot, so the floor is checked for fluid
                // again here.
                if (level.getBlockState(ground.below()).getFluidState().isEmpty()) {
                    unarrive(level, who.id());
                    materialise(level, who, ground);
                    return CompanionProgress.get(level).wanderPos(who.id());
                }
            }
        }
        return null;
    }

    /** Spawns a wanderer's body and records it. */
    private static void materialise(ServerLevel level, CompanionProfile who, BlockPos spot) {
        materialise(level, who, spot, null);
    }

    /** Spawns a wanderer's body on {@code floor} if given, else as above. */
    private static void materialise(ServerLevel level, CompanionProfile who, BlockPos spot,
                                    BlockPos floor) {
        // Shrine-bound: no body in the open.
        if (WandererShrine.of(who.id()) != null) {
            return;
        }
        // A town wanderer stands on a saloon floor if one is found;
        // everyone else on solid ground near the spot.
        BlockPos indoors = floor != null ? floor
                : WandererHaunt.of(who.id()) == WandererHaunt.TOWN
                ? saloonFloor(level, spot) : null;
        BlockPos ground = indoors != null ? indoors : groundNear(level, spot);
        CompanionEntity body = ModEntities.COMPANION.get().create(level);
        if (body == null) {
            return;
        }
        body.setProfileId(who.id().toString());
        body.setHealth(body.getMaxHealth());
        // +0.5 centres her on the block. The yaw is random, in 0..360 degrees.
        body.moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        // Leash her loosely to where she stands.
        body.restrictTo(ground, ARRIVAL_LEASH);
        level.addFreshEntity(body);

        CompanionProgress progress = CompanionProgress.get(level);
        // Replaces the y-0 target with the actual standing block.
        progress.setWanderPos(who.id(), ground, dimensionOf(level));
        progress.setBodyUUID(who.id(), body.getUUID());
        Wanderers.LOGGER.info("[Wanderers] {} has crossed over at {}", who.id(), ground);
    }

    /** Forget the spot and body so she can be placed again. */
    public static void forget(ServerLevel level, ResourceLocation id) {
        CompanionProgress progress = CompanionProgress.get(level);
        progress.setWanderPos(id, null, null);
        progress.setBodyUUID(id, null);
    }

    /** Dismiss a wanderer's body entirely: despawn it and forget her spot. */
    public static void unarrive(ServerLevel level, ResourceLocation id) {
        CompanionProgress progress = CompanionProgress.get(level);
        UUID uuid = progress.bodyUUID(id);
        // Only a body currently loaded in this level is found and discarded. The record is cleared
        // either way.
        if (uuid != null && level.getEntity(uuid) instanceof CompanionEntity body) {
            body.discard();
        }
        forget(level, id);
    }

    /**
     * ## Natural spawns
     *
     * A naturally spawned companion body takes on a random unmet wanderer
     * whose haunt fits the biome and who keeps her distance from the others.
     * The spawn is cancelled while the crossing cooldown runs or when no
     * wanderer fits.
     */
    @SubscribeEvent
    public static void onNaturalSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity body)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var type = event.getSpawnType();
        // Spawn eggs, commands and other spawn types pass through untouched and get no profile
        // here.
        if (type != MobSpawnType.NATURAL
                && type != MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        if (!crossingReady(level)) {
            // While the cooldown runs, no natural companion spawn survives.
            event.setSpawnCancelled(true);
            return;
        }
        // Unlike chooseSpot, this keeps the body's real height.
        BlockPos at = body.blockPosition();
        var biome = level.getBiome(at);
        List<CompanionProfile> candidates = new ArrayList<>();
        for (CompanionProfile p : unmet(level)) {
            // Unmet already excludes strangers who arrived. Here the biome must match her haunt
            // tag, and the spacing rules apply as for placed spots.
            if (WandererHaunt.fits(p.id(), biome) && farFromOthers(level, p, at)) {
                candidates.add(p);
            }
        }
        if (candidates.isEmpty()) {
            // A body with no fitting wanderer would have no profile, so the spawn is dropped.
            event.setSpawnCancelled(true);
            return;
        }
        CompanionProfile pick = candidates.get(level.getRandom().nextInt(candidates.size()));
        body.setProfileId(pick.id().toString());
        body.setHealth(body.getMaxHealth());
        body.restrictTo(at, ARRIVAL_LEASH);
        CompanionProgress progress = CompanionProgress.get(level);
        progress.setWanderPos(pick.id(), at, dimensionOf(level));
        progress.setBodyUUID(pick.id(), body.getUUID());
        // The crossing cooldown starts with this spawn.
        progress.markCrossing(level.getGameTime());
        Wanderers.LOGGER.info("[Wanderers] {} has crossed over on her own at {}", pick.id(), at);
    }

    // --- Nearest crossing ---------------------------------------------------

    /** A placed stranger, her position and her horizontal distance from a player. */
    public record Crossing(ResourceLocation id, BlockPos where, double distance) {}

    /**
     * The nearest placed stranger in the player's dimension, by horizontal
     * distance, skipping held-back wanderers; null if there is none.
     */
    public static Crossing nearest(ServerLevel level, ServerPlayer player) {
        CompanionProgress progress = CompanionProgress.get(level);
        String here = dimensionOf(level);
        Crossing best = null;
        for (CompanionProfile p : CompanionRegistry.all()) {
            if (CompanionRegistry.isHeldBack(p.id())) {
                continue;
            }
            BlockPos pos = progress.wanderPos(p.id());
            if (pos == null || !here.equals(progress.wanderDimension(p.id()))
                    || progress.stage(p.id()) != RecruitStage.STRANGER) {
                continue;
            }
            double dx = player.getX() - pos.getX();
            double dz = player.getZ() - pos.getZ();
            // The actual horizontal distance, e.g. dx 30 and dz 40 give 50.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (best == null || dist < best.distance()) {
                best = new Crossing(p.id(), pos, dist);
            }
        }
        return best;
    }

    /** The dimension id of a level, as stored with a wanderer's position. */
    static String dimensionOf(ServerLevel level) {
        // The full dimension id, namespace included. It must match the string stored by
        // setWanderPos.
        return level.dimension().location().toString();
    }
}
