package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Columbina's lunar reactions: Frozen, Electro-Charged and Bloom, and Hydro-aura
 * Swirl and Crystallize, convert into lunar damage when a fitting lunar companion
 * of the source's side is at hand.
 *
 * <p>Every generated hit routes through {@link CompanionDamage#magic}.
 */
public final class LunarReactions {
	private LunarReactions() {}

	/** Search radius for a lunar companion around the victim. */
	public static final double REACH = 24.0;

	// ---- Per-reaction multipliers ----
	static final double FROZEN = 0.30;
	static final double SWIRL = 0.18;
	static final double SWIRL_RADIUS = 4.0;
	static final double CHARGED = 0.12;
	static final double CHARGED_CHAIN = 4.0;
	static final double BLOOM = 0.25;
	static final double BLOOM_RADIUS = 3.0;
	static final double CRYSTAL_HEARTS = 0.10;
	static final double CRYSTAL_HYDRO_RADIUS = 2.0;

	// ---- Palette ----
	static final net.minecraft.core.particles.DustParticleOptions MOONWHITE =
		new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.94f, 0.95f, 1.0f), 1.1f);
	static final net.minecraft.core.particles.DustParticleOptions LILAC =
		new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.78f, 0.66f, 0.91f), 1.0f);

	/** Whether {@code caused} turns into a lunar reaction for this aura. */
	public static boolean converts(ElementSystem.Reaction caused, Element aura, Element applying) {
		// Frozen, Electro-Charged and Bloom convert on any aura. Swirl and Crystallize convert
		// only when Hydro was the aura they reacted with.
		return switch (caused) {
			case FROZEN, ELECTROCHARGED, BLOOM -> true;
			case SWIRL, CRYSTALLIZE -> aura == Element.HYDRO;
			default -> false;
		};
	}

	/**
	 * The lunar companion behind this reaction: {@code source} itself if it is a
	 * fitting lunar companion, otherwise the nearest fitting one of the source's
	 * side within {@link #REACH} of the victim. Null if the reaction doesn't
	 * convert or no such companion is found.
	 */
	@Nullable
	public static CompanionEntity moonFor(ElementSystem.Reaction caused, Element aura, Element applying,
	                                      @Nullable net.minecraft.world.entity.LivingEntity source,
	                                      net.minecraft.world.entity.LivingEntity victim) {
		if (source == null || !converts(caused, aura, applying)) return null;
		// The entity search and damage need a ServerLevel, so client-side calls never find a
		// companion.
		if (!(victim.level() instanceof ServerLevel)) return null;
		// A fitting source is returned with no distance check, so it wins even when farther than
		// REACH from the victim.
		if (source instanceof CompanionEntity c && fit(c)) return c;
		java.util.UUID side = com.lanvetix.wanderers.companion.combat.Threat.sideOf(source);
		// A source with no side never converts.
		if (side == null) return null;
		net.minecraft.world.phys.Vec3 at = victim.position();
		// The box is a cube inflated by REACH. Starting bestD at REACH squared drops companions in
		// its corners, beyond REACH.
		CompanionEntity best = null; double bestD = REACH * REACH;
		for (CompanionEntity m : ((ServerLevel) victim.level()).getEntitiesOfClass(
				CompanionEntity.class, new net.minecraft.world.phys.AABB(at, at).inflate(REACH),
				o -> fit(o) && side.equals(o.getOwnerUUID()))) {
			double d = m.distanceToSqr(at);
			// Using <= means that on equal distance the later companion in iteration order wins.
			if (d <= bestD) { bestD = d; best = m; }
		}
		return best;
	}

	private static boolean fit(CompanionEntity c) {
		// Must be Columbina, alive, recruited and not downed. The same rule applies to the source
		// itself.
		return LunarSystem.isLunar(c) && c.isAlive() && c.isRecruited() && !c.isDowned();
	}

	// =====================================================================
	//  Shared formula inputs
	// =====================================================================

	/** Moon multiplier: 0.8 + 0.45 × moon fullness (0 new..1 full). */
	public static double moon(CompanionEntity columbina) {
		// Full moon gives 1.25 and new moon 0.8. In a sealed dimension, fullness is 0.15, giving
		// 0.8675.
		return 0.8 + 0.45 * LunarSystem.fullness(columbina.level());
	}

	/** 1.4× inside the Moonlit Melancholy domain, else 1.0. */
	public static double domain(CompanionEntity columbina, net.minecraft.world.phys.Vec3 at) {
		return MoonlitMelancholy.inside(columbina, at) ? 1.4 : 1.0;
	}

	/** Lunar base damage: max health scaled by moon, domain and the full-moon bonus. */
	public static double lunarBase(CompanionEntity columbina, net.minecraft.world.phys.Vec3 at) {
		// Example: 40 max health at full moon (1.25), inside the domain (1.4) with a 0.2 bonus
		// gives 40 × 1.25 × 1.4 × 1.2 = 84.
		return columbina.getMaxHealth() * moon(columbina) * domain(columbina, at)
			* (1.0 + LunarSystem.fullMoonLunarBonus(columbina));
	}

	/** Route a generated lunar hit through magic damage. */
	static void hurt(ServerLevel level, CompanionEntity moon, @Nullable net.minecraft.world.entity.LivingEntity actor,
	                 net.minecraft.world.entity.LivingEntity target, double dmg) {
		// Zero or negative damage and dead targets produce no hit at all.
		if (dmg <= 0.0 || !target.isAlive()) return;
		target.invulnerableTime = 0; // let ticked generation through the i-frame wall
		// With no actor, the moon companion is credited as both source and attacker.
		target.hurt(CompanionDamage.magic(level, moon, actor != null ? actor : moon), (float) dmg);
	}

	/** Mark + puff for the applied lunar tags. */
	static void mark(ServerLevel level, net.minecraft.world.entity.LivingEntity target) {
		net.minecraft.world.phys.Vec3 c = target.getBoundingBox().getCenter();
		// Half the target's width, so the puffs scale with the target's size.
		double rr = target.getBbWidth() * 0.5;
		ReactionFx.send(level, ReactionFx.Kind.LUNAR_MARK, c, target, Element.HYDRO, 1, 0f);
		// The 14 rods stacked 0.25 apart form a column reaching 3.25 blocks above the target's
		// feet.
		for (int i = 0; i < 14; i++) {
			ReactionFx.particles(level, ReactionFx.Kind.LUNAR_MARK, net.minecraft.core.particles.ParticleTypes.END_ROD,
				target.getX(), target.getY() + i * 0.25, target.getZ(), 1, 0.03, 0, 0.03, 0.0);
		}
		ReactionFx.particles(level, ReactionFx.Kind.LUNAR_MARK, MOONWHITE, c.x, c.y, c.z, 24, rr + 0.2, target.getBbHeight() * 0.4, rr + 0.2, 0.0);
		ReactionFx.particles(level, ReactionFx.Kind.LUNAR_MARK, LILAC, c.x, c.y, c.z, 16, rr + 0.3, target.getBbHeight() * 0.4, rr + 0.3, 0.0);
		level.playSound(null, target.blockPosition(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
			net.minecraft.sounds.SoundSource.NEUTRAL, 0.9f, 0.6f);
	}

}
