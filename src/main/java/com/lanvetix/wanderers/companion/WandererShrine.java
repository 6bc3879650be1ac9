package com.lanvetix.wanderers.companion;

import com.mojang.datafixers.util.Pair;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The structure end of the arrival scheme, used for Rose Quartz: she waits at her
 * fountain structure instead of being called through by {@link WandererArrival}.
 *
 * When a chunk holding her fountain loads, it is noted and, a tick later, she is
 * stood up on the fountain's floor if she is still a stranger and not already there.
 */
@EventBusSubscriber(modid = "wanderers")
public final class WandererShrine
{
	/**
	 * The tag and the key share one id; the tag is for locating the structure, the key for
	 * matching structure starts.
	 */
	public static final TagKey<Structure> ROSE_FOUNTAIN_TAG = TagKey.create(
			Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("wanderers", "rose_fountain"));
	private static final ResourceKey<Structure> ROSE_FOUNTAIN = ResourceKey.create(
			Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("wanderers", "rose_fountain"));
	/** She paces her fountain. */
	private static final int LEASH = 16;
	/** Chunks whose fountain wants tenanting, gathered at load and worked on a tick later. */
	private static final Map<ResourceKey<Level>, Set<Long>> PENDING = new ConcurrentHashMap<>();
	/** How far from the structure's centre, horizontally, her floor may be. */
	private static final int PLACE_RADIUS = 12;

	private WandererShrine() {}

	/** The structure a structure-stood wanderer lives in, or {@code null} if she has none. */
	public static ResourceKey<Structure> of(ResourceLocation companionId)
	{
		return switch (companionId.getPath())
		{
			case "rose_quartz" -> ROSE_FOUNTAIN;
			default            -> null;
		};
	}

	/** The tag her structure sits in, for locating it. */
	public static TagKey<Structure> tagOf(ResourceLocation companionId)
	{
		return of(companionId) == null ? null : ROSE_FOUNTAIN_TAG;
	}

	/**
	 * Takes note of a loaded chunk that holds her fountain. Only {@link StructureStart}s need
	 * looking for, so on an ordinary chunk this costs nothing; the work itself waits a tick,
	 * so no entity is added to a chunk that is mid-load.
	 */
	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event)
	{
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Chunks with no structure starts are skipped before any registry lookup.
		if (event.getChunk().getAllStarts().isEmpty()) return;
		Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		for (Structure structure : event.getChunk().getAllStarts().keySet())
		{
			ResourceLocation id = structures.getKey(structure);
			if (id == null) continue;
			for (CompanionProfile profile : CompanionRegistry.all())
			{
				ResourceKey<Structure> shrine = of(profile.id());
				if (shrine == null || !shrine.location().equals(id)) continue;
				PENDING.computeIfAbsent(level.dimension(),
						d -> ConcurrentHashMap.newKeySet())
						.add(event.getChunk().getPos().toLong());
				// One entry per chunk is enough, because the tick handler scans every start in the
				// chunk again.
				return;
			}
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event)
	{
		if (PENDING.isEmpty()) return;
		for (var dim : List.copyOf(PENDING.keySet()))
		{
			// Removing the set before working on it means chunks noted during this pass wait for
			// the next tick instead of being lost.
			Set<Long> chunks = PENDING.remove(dim);
			ServerLevel level = event.getServer().getLevel(dim);
			if (level == null || chunks == null) continue;
			Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
			for (long packed : chunks)
			{
				ChunkPos at = new ChunkPos(packed);
				// A chunk unloaded since it was noted is dropped; its next load will note it
				// again.
				if (!level.hasChunk(at.x, at.z)) continue;
				var loaded = level.getChunk(at.x, at.z);
				for (var entry : loaded.getAllStarts().entrySet())
				{
					ResourceLocation id = structures.getKey(entry.getKey());
					if (id == null) continue;
					for (CompanionProfile profile : CompanionRegistry.all())
					{
						ResourceKey<Structure> shrine = of(profile.id());
						if (shrine == null || !shrine.location().equals(id)) continue;
						// tenant is reached only when the chunk reloads and a fountain start is in
						// it.
						tenant(level, profile, entry.getValue());
					}
				}
			}
		}
	}

	/** Drops anything still waiting for a world that is going away. */
	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event)
	{
		if (event.getLevel() instanceof ServerLevel level) PENDING.remove(level.dimension());
	}

	/** Stands her at her fountain. Idempotent: a chunk reloads every time you leave it. */
	private static void tenant(ServerLevel level, CompanionProfile profile, StructureStart start)
	{
		if (CompanionProgress.get(level).stage(profile.id()) != RecruitStage.STRANGER) return;
		// She is never raised for a companion who is not downloaded and enabled.
		if (!CompanionStorage.isDownloaded(profile.id()) || !CompanionStorage.isEnabled(profile.id())) return;

		BoundingBox box = start.getBoundingBox();
		// One is never raised while another already stands in the structure or paces within her leash of it.
		if (!level.getEntitiesOfClass(CompanionEntity.class,
				AABB.of(box).inflate(LEASH),
				c -> profile.id().toString().equals(c.getProfileId())).isEmpty())
			return;

		// Only a spot on stone with clear air above, so she neither suffocates nor falls.
		BlockPos stand = sweptFloor(level, box, profile.id());
		if (stand == null) // no floor yet; she may be stood up on a later load
			return;

		CompanionEntity companion = ModEntities.COMPANION.get().create(level);
		if (companion == null) return;
		companion.setProfileId(profile.id().toString());
		companion.setHealth(companion.getMaxHealth());
		companion.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5,
				level.getRandom().nextFloat() * 360, 0);
		// She keeps to her fountain.
		companion.restrictTo(stand, LEASH);
		level.addFreshEntity(companion);
		Wanderers.LOGGER.info("[Wanderers] {} is waiting at her fountain at {}", profile.id(), stand);
	}

	/**
	 * The spot she waits on: the air block above a stone block in the structure, with
	 * at least her height (and no less than two blocks) of air over it, within
	 * {@link #PLACE_RADIUS} of the centre horizontally, and nearest the centre.
	 *
	 * @return the block she is set down in, or null if no floor qualifies
	 */
	private static BlockPos sweptFloor(ServerLevel level, BoundingBox box, ResourceLocation who)
	{
		// Example: a height of 2.3 rounds up to 3 blocks of air; anything shorter is still given
		// 2.
		int clearance = Math.max(2,
				(int) Math.ceil(CompanionRegistry.heightOf(who.getPath())));
		BlockPos centre = box.getCenter();
		BlockPos best = null;
		double nearest = Double.MAX_VALUE;
		for (int x = box.minX(); x <= box.maxX(); x++)
		for (int z = box.minZ(); z <= box.maxZ(); z++)
		for (int y = box.minY(); y <= box.maxY(); y++)
		{
			BlockPos floor = new BlockPos(x, y, z);
			// Only vanilla stone counts as floor; other blocks in the fountain are never chosen.
			if (!level.getBlockState(floor).is(Blocks.STONE)) continue;
			BlockPos above = floor.above();
			boolean room = true;
			for (int up = 0; up < clearance && room; up++)
				room &= level.getBlockState(above.above(up)).isAir();
			if (!room) continue;
			// Only near the fountain's centre.
			int dx = x - centre.getX(), dz = z - centre.getZ();
			// The radius is checked horizontally, but the ranking below uses full 3D distance, so
			// a floor level with the centre wins a tie.
			if (dx * dx + dz * dz > PLACE_RADIUS * PLACE_RADIUS) continue;
			double d = floor.distSqr(centre);
			// The stored spot is the air block above the floor, which is where her feet go.
			if (d < nearest) { nearest = d; best = above; }
		}
		return best;
	}

	/**
	 * Where to point you. Resolves the companion's shrine tag against whatever
	 * generator this world uses.
	 */
	public static BlockPos findNearest(ServerLevel level, ResourceLocation companionId, BlockPos from)
	{
		TagKey<Structure> tag = tagOf(companionId);
		if (tag == null) return null;
		Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		HolderSet.Named<Structure> set = structures.getTag(tag).orElse(null);
		if (set == null) return null;
		Pair<BlockPos, Holder<Structure>> hit = level.getChunkSource().getGenerator()
				.findNearestMapStructure(level, set, from, 100, false);
		return hit == null ? null : hit.getFirst();
	}

	/** The spot she would stand on in the fountain at this position, or {@code null} if none. */
	public static BlockPos standingSpot(ServerLevel level, BlockPos where)
	{
		Structure structure = level.registryAccess()
				.registryOrThrow(Registries.STRUCTURE)
				.get(ROSE_FOUNTAIN);
		if (structure == null) return null;
		StructureStart start = level.structureManager().getStructureAt(where, structure);
		if (start == null || !start.isValid()) return null;
		BoundingBox box = start.getBoundingBox();
		// Load every chunk the structure covers so its floor can be read.
		for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
		for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
			level.getChunk(cx, cz);
		// The id is fixed because this method only serves the rose fountain.
		return sweptFloor(level, box, ResourceLocation.fromNamespaceAndPath(
				"wanderers", "rose_quartz"));
	}
}
