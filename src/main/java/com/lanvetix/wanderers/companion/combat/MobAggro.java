package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Makes hostiles fight back against companions.
 *
 * <p>Every hostile ({@link Enemy}) joining a server level gets two targeting goals: a higher-priority one
 * for companions that are not passive, and a lower-priority one for any targetable companion.
 */
@EventBusSubscriber(modid = "wanderers")
public final class MobAggro {

	private MobAggro() {}

	// Lower priority values run first; armed companions are preferred over passive ones.
	private static final int FIGHTER_PRIORITY = 3;
	private static final int PASSIVE_PRIORITY = 6;

	@SubscribeEvent
	static void onEntityJoin(EntityJoinLevelEvent event) {
		// Goals are only added on the server. Non-Mob entities have no target selector.
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) {
			return;
		}
		// Companions themselves never get these goals.
		if (mob instanceof CompanionEntity) {
			return;
		}
		if (mob instanceof Enemy) {
			// The true argument requires line of sight. A companion that is passive fails this
			// goal and falls through to the lower-priority one.
			mob.targetSelector.addGoal(FIGHTER_PRIORITY,
					new NearestAttackableTargetGoal<>(mob, CompanionEntity.class, true, MobAggro::isArmedCompanion));
			mob.targetSelector.addGoal(PASSIVE_PRIORITY,
					new NearestAttackableTargetGoal<>(mob, CompanionEntity.class, true, MobAggro::isCompanion));
		}
	}

	private static boolean isArmedCompanion(LivingEntity entity) {
		return targetable(entity)
				&& ((CompanionEntity) entity).getAttackPolicy() != AttackPolicy.PASSIVE;
	}

	private static boolean isCompanion(LivingEntity entity) {
		return targetable(entity);
	}

	/** Only living, recruited companions that are not downed can be targeted. */
	private static boolean targetable(LivingEntity entity) {
		// Downed or unrecruited companions are ignored by both goals.
		return entity instanceof CompanionEntity companion && companion.isAlive()
				&& companion.isRecruited() && !companion.isDowned();
	}
}
