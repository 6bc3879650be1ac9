package com.lanvetix.wanderers.companion.senses;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "wanderers")
public final class SensesEvents {

	static final float AMBUSH_MULT = 1.5F;

	private SensesEvents() {}

	/** Scales how visible she is to others by the light where she stands
	 * (including her own held light), the looker's light, and her posture.
	 * The curve is 0.3 + 0.7 * x^1.5 of the light level. */
	@SubscribeEvent
	public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
		// Only companions' visibility is changed; every other entity passes through untouched.
		if (!Senses.enabled || !(event.getEntity() instanceof CompanionEntity companion))
			return;
		Level level = companion.level();
		int lt = level.getMaxLocalRawBrightness(
			BlockPos.containing(companion.getEyePosition()));
		// A held torch lights her up as well
		lt = Math.max(lt, Math.max(lightOf(companion.getMainHandItem()),
			lightOf(companion.getOffhandItem())));
		double light;
		if (companion.isCurrentlyGlowing()) {
			light = 1.0; // a spotlight outshines any ambiance
		} else {
			// For example, light 15 gives 1.0, light 0 gives 0.3, and light 7 gives about 0.52.
			light = 0.3 + 0.7 * Math.pow(lt / 15.0, 1.5);
			Entity looker = event.getLookingEntity();
			if (looker != null) { // eyes in brighter light see less into the dark
				int lo = level.getMaxLocalRawBrightness(
					BlockPos.containing(looker.getEyePosition()));
				// The same brightness-gap penalty as Senses.visibility: 3.5% per level, floored at
				// 0.6.
				light *= Mth.clamp(1.0 - 0.035 * Math.max(0, lo - lt), 0.6, 1.0);
			}
		}
		// Crouching shortens the silhouette; it doesn't make you invisible.
		double posture = companion.isShiftKeyDown() ? 0.75 : 1.0;
		// For example, crouching at light 7 with no looker passes about 0.52 × 0.75 = 0.39.
		event.modifyVisibility(light * posture);
	}

	private static int lightOf(ItemStack stack) {
		return stack.getItem() instanceof BlockItem b
			? b.getBlock().defaultBlockState().getLightEmission() : 0;
	}

	/**
	 * Striking a mob that isn't aware of her is an ambush: 1.5x damage.
	 * Attack memory is private to the mob, but aggro is its public shadow: it
	 * targets the one who hit it. Behind means more than seventy degrees off
	 * the mob's facing.
	 */
	@SubscribeEvent
	public static void onDamage(LivingIncomingDamageEvent event) {
		if (!Senses.enabled) return;
		if (!(event.getSource().getEntity() instanceof CompanionEntity companion)
			|| !(event.getEntity() instanceof Mob victim)
			|| !(companion.level() instanceof ServerLevel server))
			return;
		// Every stealthy hit is counted and its angle recorded, whether or not it turns out to be
		// an ambush.
		if (!companion.senses().stealthy())
			return;
		companion.senses().stealthHits++;
		companion.senses().lastHitAngle = angleFromFacing(victim, companion);
		// Recorded once, on the first stealthy hit. Locale.ROOT fixes the number format.
		if (companion.senses().stealthHits == 1)
			companion.senses().firstHit = String.format(Locale.ROOT, "%.0f deg, its target %s",
				angleFromFacing(victim, companion),
				victim.getTarget() == null ? "none" : victim.getTarget().getName().getString());
		if (!unaware(victim, companion))
			return;
		// For example, 6 damage becomes 9.
		event.setAmount(event.getAmount() * AMBUSH_MULT);
		companion.senses().ambushes++;
		server.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY(0.6), victim.getZ(),
			14, 0.3, 0.4, 0.3, 0.25);
		server.sendParticles(ParticleTypes.ENCHANTED_HIT, victim.getX(), victim.getY(0.6), victim.getZ(),
			8, 0.3, 0.4, 0.3, 0.1);
		server.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
			SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.NEUTRAL, 0.8f, 0.8f);
	}

	/** Not targeting her, not last hurt by her, and not facing her. Anything
	 * short of that is a fight already joined. */
	static boolean unaware(Mob mob, LivingEntity her) {
		// Uses head yaw, so a mob that has turned its head toward her counts as facing her.
		return mob.getTarget() != her && mob.getLastHurtByMob() != her
			&& angleFromFacing(mob, her) > 70f;
	}

	/** Angle between where the mob is looking and where she stands. */
	static float angleFromFacing(Mob mob, LivingEntity her) {
		double dx = her.getX() - mob.getX(), dz = her.getZ() - mob.getZ();
		float yawTo = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
		// Ranges from 0 to 180 degrees; 0 means she stands directly where the mob is looking.
		return Math.abs(Mth.wrapDegrees(yawTo - mob.getYHeadRot()));
	}
}
