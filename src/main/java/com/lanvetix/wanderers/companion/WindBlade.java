/*
 * Fires a companion's wind blade from a spawn point toward the center of a target's bounding box
 * with no gravity. Each server tick leaves a particle trail, and the blade is discarded once it
 * outlives MAX_LIFE ticks. Each entity hit is checked against the owner through Threat.canHarm,
 * then damaged, given the ANEMO element and knocked back. Its id goes into a set that canHitEntity
 * consults, and a pierce budget decides when the blade ends. Any block hit ends it at once, and
 * damage and pierce budget are saved and loaded with the entity.
 */
package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A companion's wind blade, carrying the ANEMO element. It flies straight
 * with a trail of wind particles; each entity is struck at most once, and it
 * may pierce through a number of extra foes. Only hits what the caster may harm.
 */
public class WindBlade extends ThrowableProjectile {
	private static final DustColorTransitionOptions CORE =
			new DustColorTransitionOptions(new Vector3f(0.86f, 1.0f, 0.92f), new Vector3f(1.0f, 1.0f, 1.0f), 1.1f);
	private static final DustColorTransitionOptions GALE =
			new DustColorTransitionOptions(new Vector3f(0.55f, 0.90f, 0.75f), new Vector3f(0.85f, 1.0f, 0.95f), 0.8f);
	private static final float SPEED = 2.2f;
	/**
	 * Lifetime in ticks: tick discards once tickCount exceeds 40, so the blade is removed on its
	 * 41st tick.
	 */
	private static final int MAX_LIFE = 40;

	private float damage = 1.0f;
	private int pierceCount = 0;                                   // extra foes after the first
	private final Set<Integer> cut = new HashSet<>();              // struck + cut once per entity

	public WindBlade(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) { }

	public WindBlade(Level level, CompanionEntity shooter, Vec3 spawnPos, LivingEntity target, float damage) {
		super(ModEntities.WIND_BLADE.get(), level);
		setNoGravity(true);
		setOwner(shooter);
		this.damage = damage;
		setPos(spawnPos.x, spawnPos.y, spawnPos.z);
		// Aim vector from the spawn point to the target's center; shoot normalizes it and scales
		// it to SPEED with zero inaccuracy, so the flight line is exact.
		Vec3 dir = target.getBoundingBox().getCenter().subtract(spawnPos);
		shoot(dir.x, dir.y, dir.z, SPEED, 0.0f);
	}

	/**
	 * Negative inputs clamp to zero, so the blade then stops at the first foe it harms.
	 */
	public void setPierce(int extraFoes) { this.pierceCount = Math.max(0, extraFoes); }
	/** ANEMO — the element this blade applies on hit. */
	public Element element() { return Element.ANEMO; }

	@Override
	protected boolean canHitEntity(Entity target) {
		// Excluding already-cut ids stops a piercing blade that overlaps one foe across several
		// ticks from striking it again.
		return super.canHitEntity(target) && !cut.contains(target.getId());
	}

	@Override
	public void tick() {
		super.tick();
		if (level() instanceof ServerLevel server) {
			Vec3 pos = position();
			Vec3 vel = getDeltaMovement();
			// Trail point sits 0.4 blocks behind along the flight line; the threshold avoids
			// normalizing a near-zero velocity, falling back to the current position.
			Vec3 trail = vel.lengthSqr() > 1.0e-6 ? pos.subtract(vel.normalize().scale(0.4)) : pos;
			server.sendParticles(CORE, pos.x, pos.y, pos.z, 3, 0.03, 0.03, 0.03, 0.0);
			server.sendParticles(GALE, trail.x, trail.y, trail.z, 3, 0.08, 0.08, 0.08, 0.0);
			if (tickCount % 2 == 0) {
				server.sendParticles(ParticleTypes.CLOUD, trail.x, trail.y, trail.z, 1, 0.05, 0.05, 0.05, 0.0);
			}
		}
		if (tickCount > MAX_LIFE) discard();
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		if (level().isClientSide) return;
		Entity hit = result.getEntity();
		Entity owner = getOwner();
		// On a non-companion owner or a target it may not harm, it returns before recording the id
		// or spending pierce, so the blade flies on.
		if (!(owner instanceof CompanionEntity caster) || !Threat.canHarm(caster, hit)) return;
		impactVfx((ServerLevel) level(), hit.getBoundingBox().getCenter());
		if (hit.isAlive() && hit instanceof LivingEntity living) {
			living.hurt(damageSources().thrown(this, owner), damage);
			ElementSystem.applyElement(caster, living, element());
			Vec3 v = getDeltaMovement();
			// Negating the velocity makes knockback push the target along the blade's direction of
			// travel.
			living.knockback(0.3, -v.x, -v.z);
		}
		cut.add(hit.getId());
		// Post-decrement counts the current hit: with pierceCount 2, hits leave 1 and then 0, and
		// the third hit sees 0 and discards, so three foes in all.
		if (pierceCount-- <= 0) discard();
	}

	@Override
	protected void onHitBlock(BlockHitResult result) {
		if (level() instanceof ServerLevel server) impactVfx(server, position());
		discard();
	}

	private static void impactVfx(ServerLevel server, Vec3 c) {
		server.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
		server.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 12, 0.3, 0.3, 0.3, 0.05);
		server.sendParticles(CORE, c.x, c.y, c.z, 12, 0.28, 0.28, 0.28, 0.0);
		server.sendParticles(GALE, c.x, c.y, c.z, 16, 0.34, 0.34, 0.34, 0.0);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putFloat("Damage", damage);
		tag.putInt("Pierce", pierceCount);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A missing key reads as zero, giving zero damage and no pierce.
		damage = tag.getFloat("Damage");
		pierceCount = tag.getInt("Pierce");
	}
}
