package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.social.CompanionClassification;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/// Casts Moonlit Melancholy near the owner when a crowd of foes is in reach and an
/// eruption can follow - Eternal Tides is active, or a partner whose element reacts
/// with Hydro is close - or when the owner is badly hurt and at least one foe is near.
public class CompanionMoonlitMelancholyGoal extends Goal {
	private final CompanionEntity companion;

	// foes needed nearby for a regular cast
	private static final int ENOUGH = 2;
	/**
	 * PARTNER is the partner search radius, NEAR the foe scan, and LEADER_IN the allowed distance
	 * to the owner, all in blocks.
	 */
	private static final double PARTNER = 16.0;
	private static final double NEAR = 10.0;
	private static final double LEADER_IN = 9.0;
	// owner health fraction below which a single foe is enough
	private static final float DESPERATE = 0.45f;

	public CompanionMoonlitMelancholyGoal(CompanionEntity companion) { this.companion = companion; }

	@Override
	public boolean canUse() {
		if (!companion.isRecruited() || !companion.isMoonlitMelancholyReady()) return false;
		if (!(companion.level() instanceof ServerLevel level)) return false;
		LivingEntity owner = companion.getOwner();
		if (owner == null || !owner.isAlive() || owner.level() != companion.level()) return false;
		// only cast while near the owner
		if (owner.distanceToSqr(companion) > LEADER_IN * LEADER_IN) return false;
		// Only foes the companion can harm count toward the crowd.
		long crowd = level.getEntitiesOfClass(LivingEntity.class, companion.getBoundingBox().inflate(NEAR),
				e -> e.isAlive() && Threat.isFoeOf(companion, e) && Threat.canHarm(companion, e)).size();
		// a crowd: worth the cast if it lands an eruption - a tide runs, or a partner can react
		if (crowd >= ENOUGH && (companion.isEternalTidesActive() || hasPartner(level, owner))) return true;
		// otherwise spend it only when the owner is in real trouble
		return crowd >= 1 && owner.getHealth() < owner.getMaxHealth() * DESPERATE;
	}

	/// a recruited companion of the same owner nearby whose element reacts with Hydro
	private boolean hasPartner(ServerLevel level, LivingEntity owner) {
		// A partner is another recruited, not-downed companion of the same owner within 16 blocks
		// whose profile element reacts with Hydro.
		return !level.getEntitiesOfClass(CompanionEntity.class, companion.getBoundingBox().inflate(PARTNER),
				c -> c != companion && c.isAlive() && c.isRecruited() && !c.isDowned()
						&& owner.equals(c.getOwner())
						&& ElementSystem.elementsReact(Element.HYDRO,
								CompanionClassification.of(ResourceLocation.parse(c.getProfileId())).element()))
				.isEmpty();
	}

	@Override
	public boolean canContinueToUse() { return false; }

	@Override
	public void start() { companion.castMoonlitMelancholy(); }
}
