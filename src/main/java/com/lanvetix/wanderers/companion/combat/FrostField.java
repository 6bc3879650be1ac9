package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * An expiring circle of frost that slows foes inside it and, when {@code chills} is set, lays chill
 * stacks. Purely server-side and purely tick-driven: patches are records with an expiry, swept on the
 * server level's own tick, and their particles are re-sent from here.
 */
@EventBusSubscriber(modid = "wanderers")
public final class FrostField {
	private record Patch(ResourceKey<Level> dim, Vec3 center, double radius, boolean chills,
						 UUID sourceId, long expiry) {
	}

	private static final List<Patch> PATCHES = WorldClocks.clearOnStop(new ArrayList<>());

	private FrostField() {
	}

	/** Lay a frost patch; ignored when the duration or radius isn't positive. */
	public static void spawn(ServerLevel level, Vec3 center, double radius, int ticks, boolean chills,
							 CompanionEntity source) {
		if (ticks <= 0 || radius <= 0.0) return;
		PATCHES.add(new Patch(level.dimension(), center, radius, chills,
				source.getUUID(), level.getGameTime() + ticks));
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || PATCHES.isEmpty()) return;
		long now = level.getGameTime();
		Iterator<Patch> it = PATCHES.iterator();
		while (it.hasNext()) {
			Patch p = it.next();
			// Every level posts its own tick event, so each sweep handles only its own dimension's
			// patches. A patch in an unticked level just waits.
			if (!p.dim().equals(level.dimension())) continue;
			// The expiry is exclusive. With ticks = 60 laid at game time 1000, the patch is
			// removed on the first sweep at 1060.
			if (now >= p.expiry) {
				it.remove();
				continue;
			}
			tickPatch(level, p, now);
		}
	}

	private static final int SLOW_INTERVAL = 10;
	private static final int SLOW_TICKS = 30;
	private static final int CHILL_INTERVAL = 20;
	private static final int PARTICLE_INTERVAL = 4;

	private static void tickPatch(ServerLevel level, Patch p, long now) {
		// Both pulses key off absolute game time, not patch age, so the first slow can come up to
		// 9 ticks after the patch is laid. A 30-tick slow refreshed every 10 ticks stays on while
		// inside and lingers up to 30 ticks after leaving. Amplifier 1 is Slowness II.
		boolean slow = now % SLOW_INTERVAL == 0L;
		// CHILL_INTERVAL is a multiple of SLOW_INTERVAL, so every chill pulse is also a slow
		// pulse.
		boolean chill = p.chills() && now % CHILL_INTERVAL == 0L;
		if (slow || chill) {
			// Resolved only when the chill half actually lands: the slow needs no source at all.
			CompanionEntity source = null;
			if (chill) {
				source = level.getEntity(p.sourceId()) instanceof CompanionEntity c ? c : null;
			}
			// The caster's own side decides who counts as a foe.
			Entity caster = level.getEntity(p.sourceId());
			CompanionEntity side = caster instanceof CompanionEntity c ? c : null;
			// The box takes height from 1 below to 2 above the centre. The distance check further
			// down uses the foe's own Y, which trims the square to a circle horizontally only.
			AABB box = new AABB(p.center().x - p.radius(), p.center().y - 1.0,
					p.center().z - p.radius(), p.center().x + p.radius(), p.center().y + 2.0,
					p.center().z + p.radius());
			double r2 = p.radius() * p.radius();
			for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class, box,
					e -> e.isAlive() && Threat.isFoeOf(side, e))) {
				if (foe.distanceToSqr(p.center().x, foe.getY(), p.center().z) > r2) continue;
				if (slow) {
					foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
							SLOW_TICKS, 1, false, false, true));
				}
				// If the caster isn't found in this level, the patch keeps slowing but lays no
				// chill.
				if (chill && source != null) {
					ChillSystem.applyChill(source, foe, 1);
				}
			}
		}
		// Snow, spiraling lazily: a few flakes wandering the circle so the eye can settle on it.
		if (now % PARTICLE_INTERVAL == 0L) {
			double a = (now * 0.4) % (Math.PI * 2.0);
			// Only ticks divisible by 4 get here. That makes the orbit fraction cycle 0.4, 0.52,
			// 0.64, 0.76, 0.88 of the radius every 20 ticks, while the angle steps 1.6 rad each
			// time.
			double rr = p.radius() * (0.4 + 0.6 * ((now % 20L) / 20.0));
			level.sendParticles(ParticleTypes.SNOWFLAKE,
					p.center().x + Math.cos(a) * rr, p.center().y + 0.1, p.center().z + Math.sin(a) * rr,
					2, 0.3, 0.05, 0.3, 0.01);
			// Filler across the whole disc: without it the floor reads empty between the orbit.
			level.sendParticles(ParticleTypes.ITEM_SNOWBALL, p.center().x, p.center().y + 0.1, p.center().z,
					3, p.radius() * 0.5, 0.05, p.radius() * 0.5, 0.0);
		}
	}
}
