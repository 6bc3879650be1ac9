package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.world.level.Level;

/**
 * The lunar-phase system for Columbina: her power, crit rate and Full Moon
 * bonus are driven by the world's moon phase.
 */
public final class LunarSystem {
	private LunarSystem() {}

	/** True for Columbina's companion — the only one the moon reads. */
	public static boolean isLunar(CompanionEntity companion) {
		// Only this exact profile id counts as lunar.
		return "wanderers:columbina".equals(companion.getProfileId());
	}

	/** Power and fullness in a dimension without skylight. */
	public static final double SEALED_POWER = 0.15;

	/** Critical-rate floor for Columbina's hits. */
	public static final double BASE_CRIT = 0.05;

	/**
	 * Passive power by moon phase: highest at full moon (phase 0), lowest at
	 * new moon (phase 4).
	 */
	private static final double[] BY_PHASE = { 0.50, 0.35, 0.25, 0.10, 0.05, 0.10, 0.25, 0.35 };

	public static double power(Level level) {
		// Without skylight, the phase is ignored and the power stays fixed.
		if (!level.dimensionType().hasSkyLight()) return SEALED_POWER;
		// floorMod keeps the index within 0..7 even for negative or large phase values.
		return BY_PHASE[Math.floorMod(level.getMoonPhase(), BY_PHASE.length)];
	}

	/** Moon fullness by phase: 1.0 at Full Moon, 0 at New Moon, linear between. */
	public static double fullness(Level level) {
		// Sealed dimensions reuse SEALED_POWER as their fullness.
		if (!level.dimensionType().hasSkyLight()) return SEALED_POWER;
		int p = Math.floorMod(level.getMoonPhase(), 8);
		// The distance from phase 0 around the cycle, scaled to 0..1. Phase 0 gives 1.0, phases 2
		// and 6 give 0.5, and phase 4 gives 0.
		return 1.0 - Math.abs(Math.floorMod(p + 4, 8) - 4) / 4.0;
	}

	/** Columbina's live power, or 0 for any other companion. */
	public static double power(CompanionEntity companion) {
		return isLunar(companion) ? power(companion.level()) : 0.0;
	}

	/** Base critical-hit chance for Columbina's hits, or 0 for any other
	 *  companion. Floors at {@link #BASE_CRIT}. */
	public static double critRate(CompanionEntity companion) {
		if (!isLunar(companion)) return 0.0;
		return Math.max(BASE_CRIT, power(companion.level()));
	}

	/** The {@code full_moon_ruin} trait value at full moon in a skylit
	 *  dimension, else 0. */
	public static double fullMoonLunarBonus(CompanionEntity companion) {
		// The raw phase must be exactly 0. lunarBase adds the trait value to 1.0.
		return isLunar(companion) && companion.level().dimensionType().hasSkyLight()
			&& companion.level().getMoonPhase() == 0
			? companion.traitValue("full_moon_ruin") : 0.0;
	}

	/** Canonical phase name, for the command/debug surface. */
	public static String phaseName(Level level) {
		if (!level.dimensionType().hasSkyLight()) return "no moon here";
		// The raw phase is used, so any value outside 0..6 reads as waxing gibbous.
		return switch (level.getMoonPhase()) {
			case 0 -> "full moon";
			case 1 -> "waning gibbous";
			case 2 -> "last quarter";
			case 3 -> "waning crescent";
			case 4 -> "new moon";
			case 5 -> "waxing crescent";
			case 6 -> "first quarter";
			default -> "waxing gibbous";
		};
	}
}
