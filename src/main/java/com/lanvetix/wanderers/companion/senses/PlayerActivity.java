package com.lanvetix.wanderers.companion.senses;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Subscribed on the game event bus; all state lives in memory, keyed by player UUID, and is lost
 * on logout.
 */
@EventBusSubscriber(modid = "wanderers")
public final class PlayerActivity {

	public enum Kind { NONE, MINING, BUILDING, FISHING, IDLE }

	/** Counts decay after fifteen seconds, so "recently" stays honest. */
	private static final int WINDOW = 300;

	/**
	 * Counted within WINDOW: three pickaxe-mineable breaks in 300 ticks read as mining, four
	 * placements as building. IDLE_TICKS is 30 seconds without moving.
	 */
	private static final int MINING_BREAKS = 3;
	private static final int BUILDING_PLACES = 4;
	private static final int IDLE_TICKS = 600;

	/** Holding still on one block for two seconds is unmistakably attention, not
		the cursor passing over it on the way somewhere. */
	private static final int STARE_TICKS = 40;
	/** Past this it no longer counts as looking at the block. */
	private static final int STARE_MAX_TICKS = 300;

	/**
	 * Break and place deques hold game-time ticks, oldest first, because events always append the
	 * current time.
	 */
	public static final class State {
		final ArrayDeque<Long> breaks = new ArrayDeque<>();
		final ArrayDeque<Long> places = new ArrayDeque<>();
		@Nullable BlockPos lastPlaced;
		long lastPlacedAt;
		Vec3 stillPos = Vec3.ZERO;
		long stillSince;
		/** Where the crosshair has been pinned, and since when. */
		@Nullable BlockPos staredBlock;
		long staredSince;
		Kind kind = Kind.NONE;
		long kindSince;
	}

	/**
	 * An entry is created on the first break, place or tick, and removed at logout. The read
	 * accessors use get, so reading never creates one.
	 */
	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

	/**
	 * Debug override for the detected activity.
	 *
	 * Activity auto-detects from behaviour; `forced` makes every activity
	 * reachable deliberately. Null is normal production behaviour.
	 */
	@Nullable public static volatile Kind forced;

	private PlayerActivity() {}

	private static State state(Player p) {
		return STATES.computeIfAbsent(p.getUUID(), u -> new State());
	}

	/** The behaviour the player is currently engaged in. */
	public static Kind of(Player p) {
		if (!Senses.enabled) return Kind.NONE;
		if (forced != null) return forced;
		State s = STATES.get(p.getUUID());
		return s == null ? Kind.NONE : s.kind;
	}

	/** Ticks spent in the current kind - "an hour of mining" is a different read
		from "just started". */
	public static long duration(Player p) {
		State s = STATES.get(p.getUUID());
		return s == null ? 0 : p.level().getGameTime() - s.kindSince;
	}

	/** Where she should be if she cared: near what was just placed. */
	@Nullable
	public static BlockPos lastPlaced(Player p) {
		if (forced == Kind.BUILDING) {
			// no real place history exists to point at, so pick a spot in
			// front of them.
			Vec3 a = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(3));
			return BlockPos.containing(a);
		}
		State s = STATES.get(p.getUUID());
		// Only reported while the activity reads as BUILDING, so an old placement is not pointed
		// at after the player moves on.
		return s == null || of(p) != Kind.BUILDING ? null : s.lastPlaced;
	}

	/**
	 * The block the player is looking at, if they've held their eyes there
	 * for the stare window.
	 */
	@Nullable
	public static BlockPos staringAt(Player p) {
		if (!Senses.enabled) return null;
		State s = STATES.get(p.getUUID());
		return s != null && isStaring(s, p.level().getGameTime()) ? s.staredBlock : null;
	}

	private static boolean isStaring(State s, long now) {
		// The stare counts from 40 up to 299 ticks held, roughly 2 to 15 seconds. Because
		// staredSince is only set on a tick pass, the hold is measured in 10-tick steps.
		long held = now - s.staredSince;
		return s.staredBlock != null && held >= STARE_TICKS && held < STARE_MAX_TICKS;
	}

	// ── event detection ───────────────────────────────────────────────────

	@SubscribeEvent
	static void onBreak(BlockEvent.BreakEvent event) {
		if (!Senses.enabled || !(event.getPlayer() instanceof ServerPlayer p)) return;
		// Only pickaxe-mineable blocks count, so digging dirt or chopping wood never reads as
		// mining.
		if (event.getState().is(BlockTags.MINEABLE_WITH_PICKAXE)) {
			state(p).breaks.addLast(p.level().getGameTime());
		}
	}

	@SubscribeEvent
	static void onPlace(BlockEvent.EntityPlaceEvent event) {
		if (!Senses.enabled || !(event.getEntity() instanceof ServerPlayer p)) return;
		State s = state(p);
		long now = p.level().getGameTime();
		s.places.addLast(now);
		// Stored as an immutable position so it can't shift under later reads.
		s.lastPlaced = event.getPos().immutable();
		s.lastPlacedAt = now;
	}

	@SubscribeEvent
	static void onTick(PlayerTickEvent.Post event) {
		if (!Senses.enabled || !(event.getEntity() instanceof ServerPlayer p)) return;
		// Runs on every tenth tick of the player's own tick count. Trimming, stillness and stare
		// anchors all have 10-tick resolution.
		if (p.tickCount % 10 != 0) return;

		State s = state(p);
		long now = p.level().getGameTime();

		while (!s.breaks.isEmpty() && now - s.breaks.peekFirst() > WINDOW) s.breaks.pollFirst();
		while (!s.places.isEmpty() && now - s.places.peekFirst() > WINDOW) s.places.pollFirst();

		// Only moving more than one block (squared distance 1.0) from the anchor resets stillness,
		// so small shuffles still count as idle.
		if (p.position().distanceToSqr(s.stillPos) > 1.0D) {
			s.stillPos = p.position();
			s.stillSince = now;
		}

		// Where the crosshair is, for continuous stretches rather than counts.
		// Ten-tick granularity has to hold real dwell time, so it uses a
		// stopwatch rather than a deque: one anchor, one elapsed figure, and a
		// reset whenever the target changes.
		HitResult hit = p.pick(24.0D, 1.0F, false);
		// Misses and entity hits give null, which clears the stare and restarts its clock.
		BlockPos looked = hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK
				? bh.getBlockPos() : null;
		if (looked == null || !looked.equals(s.staredBlock)) {
			s.staredBlock = looked;
			s.staredSince = now;
		}

		// The first match wins: fishing, then mining, then building, then idle.
		Kind k;
		if (p.fishing != null) {
			k = Kind.FISHING;
		} else if (s.breaks.size() >= MINING_BREAKS) {
			k = Kind.MINING;
		} else if (s.places.size() >= BUILDING_PLACES) {
			k = Kind.BUILDING;
		} else if (now - s.stillSince >= IDLE_TICKS && !isStaring(s, now)) {
			// "You've been staring at that block for ages" is the stronger read -
			// staring implies standing still too, and the stare is the more
			// specific thing to say about it.
			k = Kind.IDLE;
		} else {
			k = Kind.NONE;
		}

		// kindSince moves only when the kind changes, so duration() measures one continuous
		// stretch.
		if (k != s.kind) {
			s.kind = k;
			s.kindSince = now;
		}
	}

	@SubscribeEvent
	static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		STATES.remove(event.getEntity().getUUID());
	}

	/** Summary for debug output. */
	public static String describe(Player p) {
		State s = STATES.get(p.getUUID());
		if (s == null) return "activity: (nothing yet)";
		BlockPos stare = staringAt(p);
		// Ticks divided by 20 gives whole seconds, for example 450 ticks shows as 22s.
		return "activity: " + of(p) + (forced != null ? " (forced)" : "")
			+ " for " + duration(p) / 20 + "s"
			+ " \u00b7 breaks " + s.breaks.size() + " \u00b7 places " + s.places.size()
			+ (stare == null ? "" : " \u00b7 staring at " + p.level().getBlockState(stare).getBlock().getName().getString());
	}
}
