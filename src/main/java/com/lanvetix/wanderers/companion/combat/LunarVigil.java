package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Columbina's vigil: when a recruited companion goes down near a lunar
 * companion of the same owner, she raises it after a short delay, once per
 * cooldown.
 */
@EventBusSubscriber(modid = "wanderers")
public final class LunarVigil {
	private LunarVigil() {}

	/** Per-companion cooldown (ticks). */
	public static final int COOLDOWN = 2000;
	/** Search radius around the fallen companion. */
	public static final double REACH = 24.0; // blocks
	/** Delay before the raise (ticks). */
	private static final int BEAT = 10;

	/** Last vigil time per lunar companion. */
	private static final Map<java.util.UUID, Long> LAST =
		com.lanvetix.wanderers.util.WorldClocks.track(new HashMap<>());

	/**
	 * One queued raise, which fires when ticks counts down from BEAT to 0.
	 */
	private static final class Pending {
		final CompanionEntity fallen;
		final CompanionEntity moon;
		int ticks = BEAT;
		Pending(CompanionEntity fallen, CompanionEntity moon) {
			this.fallen = fallen; this.moon = moon;
		}
	}

	/**
	 * Holds entity references and is cleared when the server stops.
	 */
	private static final List<Pending> PENDING =
		com.lanvetix.wanderers.util.WorldClocks.clearOnStop(new ArrayList<>());

	/** Called when {@code fallen} goes down. The first ready lunar companion
	 *  of the same owner within reach queues a vigil for it. */
	public static void onDowned(CompanionEntity fallen) {
		// Lunar companions are never raised by a vigil, and client-side calls are ignored.
		if (!(fallen.level() instanceof ServerLevel level) || LunarSystem.isLunar(fallen)) return;
		java.util.UUID side = fallen.getOwnerUUID();
		// A fallen companion with no owner has no side, so it gets no vigil.
		if (side == null) return;
		long now = level.getGameTime();
		// distanceTo trims the inflated box down to a sphere of REACH.
		for (CompanionEntity moon : level.getEntitiesOfClass(CompanionEntity.class,
			fallen.getBoundingBox().inflate(REACH),
			m -> LunarSystem.isLunar(m) && m.isAlive() && m.isRecruited() && !m.isDowned()
				&& side.equals(m.getOwnerUUID())
				&& m.distanceTo(fallen) <= REACH)) {
			// A lunar companion still on cooldown is skipped, and the next one in range is tried.
			if (!com.lanvetix.wanderers.util.WorldClocks.elapsed(LAST.get(moon.getUUID()), now, COOLDOWN)) continue;
			// The cooldown starts when the vigil is queued, so a raise cancelled during the delay
			// still uses it up.
			LAST.put(moon.getUUID(), now);
			PENDING.add(new Pending(fallen, moon));
			for (int i = 0; i < 16; i++) {
				level.sendParticles(ParticleTypes.END_ROD, fallen.getX(), fallen.getY() + i * 0.3,
					fallen.getZ(), 1, 0.02, 0, 0.02, 0.0);
			}
			// At most one vigil is queued per downing.
			return; // only the first ready one in range
		}
	}

	/** 30% plus 25% × relation / 100, clamped to 15%..55%. */
	public static float healthFraction(ServerLevel level, CompanionEntity moon, CompanionEntity fallen) {
		int aff = CompanionProgress.get(level).relation(
			ResourceLocation.parse(moon.getProfileId()),
			ResourceLocation.parse(fallen.getProfileId()));
		// Relation 0 gives 0.30 and 100 gives 0.55. Relation -60 gives 0.15, and 200 would give
		// 0.80 but is clamped to 0.55.
		return (float) Mth.clamp(0.30 + 0.25 * aff / 100.0, 0.15, 0.55);
	}

	/** Seconds left on a moon-companion's vigil, for the info surface (0 = ready). */
	public static int secondsLeft(CompanionEntity moon) {
		Long last = LAST.get(moon.getUUID());
		long now = moon.level().getGameTime();
		// Remaining ticks become seconds at 20 per second, truncated. For example, 1990 ticks left
		// shows 99.
		return com.lanvetix.wanderers.util.WorldClocks.elapsed(last, now, COOLDOWN) ? 0 : (int) ((COOLDOWN - (now - last)) / 20);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (PENDING.isEmpty()) return;
		Iterator<Pending> it = PENDING.iterator();
		while (it.hasNext()) {
			Pending p = it.next();
			// Pre-decrement: a BEAT of 10 fires on the tenth post-tick after queueing.
			if (--p.ticks > 0) continue;
			// The entry is removed through the iterator before raising, whether or not the raise
			// goes ahead.
			it.remove();
			raise(p);
		}
	}

	private static void raise(Pending p) {
		CompanionEntity fallen = p.fallen;
		CompanionEntity moon = p.moon;
		// The fall may have ended during the delay.
		if (!fallen.isAlive() || !fallen.isDowned()
			|| !(fallen.level() instanceof ServerLevel level)) return;

		// The fraction is read when the raise happens, so relation changes during the delay count.
		float fraction = healthFraction(level, moon, fallen);
		fallen.raiseFromDowned(moon, fraction, false);

		ReactionFx.particles(level, ReactionFx.Kind.COL_VIGIL, LunarReactions.MOONWHITE, fallen.getX(), fallen.getY(0.6), fallen.getZ(), 40, 0.5, 0.7, 0.5, 0);
		ReactionFx.particles(level, ReactionFx.Kind.COL_VIGIL, LunarReactions.LILAC, fallen.getX(), fallen.getY(0.6), fallen.getZ(), 24, 0.6, 0.7, 0.6, 0);
		ReactionFx.send(level, ReactionFx.Kind.COL_VIGIL, fallen.position(), fallen, Element.HYDRO, 0, 0f);
		level.playSound(null, fallen.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 0.7f);
		moon.tellLeader(net.minecraft.ChatFormatting.LIGHT_PURPLE,
			CompanionNames.familiar(ResourceLocation.parse(moon.getProfileId())) + "'s vigil raised "
				+ CompanionNames.familiar(ResourceLocation.parse(fallen.getProfileId())) + " ("
				+ Math.round(fraction * 100) + "%).");
		com.lanvetix.wanderers.DevHooks.server.noteVigil(moon, fallen, fraction);
	}
}
