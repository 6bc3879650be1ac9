package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.combat.ColumbinaCharged;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.MoonlitMelancholy;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.flight.WingedFlight;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.traversal.Evade;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;

public class CompanionEntity extends TamableAnimal implements GeoEntity {
	/* --- data --- */

	private static final EntityDataAccessor<Integer> DODGE_TARGET_ID = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

	/* --- combat timing --- */

	private int skillCooldown = 0;   // countdown for the special attack

	/* --- evasive footwork --- */
	private int dodgeCooldown = 0;    // countdown to the next dodge
	private int dodgeIframeTicks = 0; // invulnerability frames left after a dodge
	private int dodgeFacingTicks = 0; // lock-on window — snap to face the threat on dodge
	private float dodgeFacingYaw = 0.0F;

	private int contractShellTicks = 0;
	/**
	 * Halved rather than Long.MIN_VALUE so that "now - lastHurtVoiceTick" cannot overflow; the
	 * first hurt sound always passes the 30-tick gap.
	 */
	private long lastHurtVoiceTick = Long.MIN_VALUE / 2;

	/* --- death-defying --- */
	private boolean risenThisFight;   // whether the undying fall has been used this fight
	private int riseTicks;            // ticks left in the rise

	/* --- flight --- */
	private boolean flying = false;   // true while airborne
	private int flightCommit = 0;     // ticks the flight stays committed
	/**
	 * Halved for the same reason: "now - lastOwnerStrikeTick" must stay positive and large, so the
	 * owner's very first strike always counts as a first blow.
	 */
	private long lastOwnerStrikeTick = Long.MIN_VALUE / 2; // game time of the owner's last strike

	/* --- dodge --- */
	private record DodgeOption(Vec3 dir, String anim) {
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Untouchable states: intangible, dodge i-frames, contract shell, or a vanish.
		if (isIntangible() || dodgeIframeTicks > 0 || contractShellTicks > 0
				|| RaidenKit.isVanishedInCharge(this)
				|| ColumbinaCharged.isVanished(this)) {
			return false;
		}

		// Raiden's blink and rush take her out of reach.
		if (RaidenKit.isBlinkGone(this) || RaidenKit.isRushGone(this)) {
			return false;
		}

		if (RaidenKit.isTransforming(this)) return false;

		var kitGuard = cartethyia();
		if (kitGuard != null && kitGuard.isUntouchable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return false;
		}

		if (isDowned()) {
			// Already down — only damage that bypasses invulnerability lands.
			return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount);
		}

		// Striking a companion that has an offer for you refuses the offer.
		if (!level().isClientSide() && source.getEntity() instanceof Player swinger && hasOfferFor(swinger)) {
			refuseOffer(swinger);
			return false;
		}

		// Owner strikes: ignored while fighting anyone else; the first blow after a
		// quiet spell of 200 ticks is only a warning.
		if (!level().isClientSide() && source.getEntity() != null
				&& source.getEntity() == getOwner()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// This check comes before the timestamp is updated, so blows ignored during another
			// fight do not start the 200-tick window.
			if (fightingAnyoneBut(getOwner())) {
				return false;
			}
			long strikeNow = level().getGameTime();
			// The stamp is updated even on the warning. A second blow within 200 ticks lands, and
			// every landed blow restarts the window.
			boolean firstBlow = strikeNow - lastOwnerStrikeTick > 200L;
			lastOwnerStrikeTick = strikeNow;
			if (firstBlow) {
				CombatBarks.struckByOwner(this);
				return false; // warning only
			}
			// struck again within the window: the blow lands, so fall through
		}

		if (tryDodge(source, amount)) {
			return false;
		}

		if (tryShieldBlock(source, amount)) {
			return false;
		}

		if (RaidenKit.tryGuard(this, source, amount)) {
			return false;
		}

		// Mid-rise from the undying fall: nothing lands.
		if (riseTicks > 0) {
			return false;
		}

		// This tests the raw amount against health alone, before the tank and oni scaling and
		// without absorption. It is spent once per fight through risenThisFight.
		if (traitValue("undying") > 0.0 && !risenThisFight
				&& amount >= getHealth()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			fall(source);
			return false; // death-defiance: nothing is hurt on this blow
		}

		// the tank blunts incoming damage
		if (classification().role() == CombatRole.TANK && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// The order matters only for reading. A tank in oni form takes 0.75 × 1.2 = 0.9, so a
			// 10-point blow lands as 9.
			amount *= 0.75F;
		}

		// the oni form takes more damage
		if (isOniActive()) {
			amount *= 1.2F;
		}
		// Lethal blows: last-chance saves, tried in order, before being downed.
		if (landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& tryContractOfLife()) {
			return false;
		}

		if (cartethyia() != null
				&& landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& cartethyia().tryHope()) {
			return false;
		}

		if (landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& MoonlitMelancholy.tryGrace(this)) {
			return false;
		}

		// a killing blow downs instead of killing
		if (canBeDowned()
				&& landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			DevHooks.server.noteDowned(this, source, landingDamage(source, amount));
			enterDowned(source);
			// This returns true so callers treat the blow as landed, even though super.hurt is
			// never called.
			return true; // absorbed: no health lost, no death
		}

		if (isSleeping()) {
			stopSleeping();
		}
		// A hit breaks clairvoyance unless the trance is unbreakable.
		if (isRevealing() && traitValue("trance_unbreakable") <= 0.0) {
			stopClairvoyance();
		}
		boolean hurt = super.hurt(source, amount);
		if (hurt && level() instanceof ServerLevel hurtServer) {
			// a staggering blow leaves a tense moodlet
			if (amount >= getMaxHealth() * 0.25F) {
				addMoodlet(Moodlet.ofMinutes(Emotion.TENSE, 4, 2, "A staggering blow"));
			}
			CombatBarks.tookHeavyHit(this, amount);
			if (hurtServer.getGameTime() - lastHurtVoiceTick >= 30L) {
				lastHurtVoiceTick = hurtServer.getGameTime();
				CompanionSounds.play(this, "hurt");
			}

			if (getHealth() <= getMaxHealth() * 0.25F) {
				tryAwakeningCatalyst();
			}

			// `contract_breath`: taking damage shortens the skill cooldown.
			if (skillCooldown > 0 && traitValue("contract_breath") > 0.0) {
				// Each landed hit takes 20 ticks off, clamped at zero.
				skillCooldown = Math.max(0, skillCooldown - 20);
			}

			// The escape is checked before the flinch, and both only run when the hit actually
			// landed on the server.
			maybeEscape(source, amount);

			flinch(source, amount);
		}
		return hurt;
	}

	/* --- hit flinch --- */

	public static final String[] HIT_CLIPS = {
			"hit_light_l", "hit_light_r", "hit_heavy_l", "hit_heavy_r",
			"fleur_hit_light", "fleur_hit_heavy"
	};
	private static final float HEAVY_HIT = 0.12F; // share of max health that counts as heavy
	private static final int FLINCH_GAP = 10;     // minimum ticks between flinches
	/**
	 * Starting at -FLINCH_GAP lets a flinch at tickCount 0 pass, because 0 - (-10) = 10 is not
	 * below the gap.
	 */
	private int lastFlinchTick = -FLINCH_GAP;

	private void flinch(DamageSource source, float amount) {
		var kit = cartethyia();
		if (kit == null || isDowned() || isCasting() || kit.isBusy()
				|| tickCount - lastFlinchTick < FLINCH_GAP) {
			return;
		}
		lastFlinchTick = tickCount;

		// The threshold is the larger of 4 and 12% of max health. With 40 max health a hit must
		// reach 4.8; with 20 it must reach 4.
		boolean heavy = amount >= Math.max(4.0F, getMaxHealth() * HEAVY_HIT);
		if (kit.isFleurdelys()) {
			// Fleurdelys has no side-specific clips, so only light or heavy is chosen.
			triggerAnim("main", heavy ? HIT_CLIPS[5] : HIT_CLIPS[4]);
			return;
		}
		boolean left = false;
		var from = source.getSourcePosition();
		if (from != null) {
			// This converts body yaw from degrees to radians. (fx, fz) is the facing vector, and
			// the sign of its 2D cross product with the offset to the striker gives the side.
			float yaw = yBodyRot * ((float) Math.PI / 180F);
			double fx = -Mth.sin(yaw);
			double fz = Mth.cos(yaw);
			double dx = from.x - getX();
			double dz = from.z - getZ();
			left = fx * dz - fz * dx < 0.0; // striker off to the left
		}
		// Indices 0 to 3 are light_l, light_r, heavy_l and heavy_r. With no source position the
		// right-side clip plays.
		triggerAnim("main", HIT_CLIPS[(heavy ? 2 : 0) + (left ? 0 : 1)]);
	}

	/* --- panic escape --- */

	private static final double ESCAPE_HEAVY = 0.12; // share of max health a blow must be to send you running
	private static final int ESCAPE_COOLDOWN = 400;  // 20s between escapes
	private static final int ESCAPE_MAX_TICKS = 80;  // give up flying after 4s regardless
	private static final double ESCAPE_SCAN = 32.0;  // radius searched for foes and allies
	private static final double ESCAPE_MIN_GAIN = 5.0; // an ally must be this much safer than here

	private int escapeCooldown;
	private int escapeTicks;
	private LivingEntity escapeTo; // flee toward this ally
	private Vec3 escapePoint;      // ...or, alone, to open air this far from the threat

	private static final double ESCAPE_AWAY = 10.0; // how far out a lone flight goes
	private static final double ESCAPE_SENSE = 6.0; // "close" — how near a hunter must be to count

	private static final double ESCAPE_DANGEROUS = 0.1; // share of own max health a foe's attack damage must reach

	public boolean isEscaping() {
		// A destination is required, so escapeDestination never runs with both targets null.
		return escapeTicks > 0 && (escapeTo != null || escapePoint != null);
	}

	// hover a little above the ally or the open-air point
	private Vec3 escapeDestination() {
		return escapeTo != null ? escapeTo.position().add(0.0, 3.0, 0.0) : escapePoint.add(0.0, 3.0, 0.0);
	}

	private boolean canEscape() {
		return escapeCooldown <= 0 && !isEscaping() && isRecruited() && !isDowned()
				&& WingedFlight.canFly(this) && !isPassenger();
	}

	private void maybeEscape(DamageSource source, float amount) {
		if (!canEscape()) return;
		// Only direct hits trigger an escape. A projectile's direct entity differs from its
		// shooter, so ranged hits never send her running here.
		if (source.getEntity() instanceof LivingEntity attacker
				&& source.getDirectEntity() == attacker
				&& !(amount < getMaxHealth() * ESCAPE_HEAVY)) {
			startEscape(attacker, amount);
		}
	}

	// every few ticks, look for a dangerous melee foe closing in and flee before it lands
	private void senseDanger() {
		// The scan runs only every 5 ticks.
		if (!canEscape() || tickCount % 5 != 0) return;
		LivingEntity threat = null;
		// The box is a cube; seeding with 6² keeps only foes strictly within 6 blocks of true
		// distance.
		double nearest = ESCAPE_SENSE * ESCAPE_SENSE;
		for (var foe : level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(ESCAPE_SENSE),
				e -> e.isAlive() && Threat.isFoeOf(this, e))) {
			if (!isDangerousMelee(foe) || !huntsMe(foe)) continue;
			double d = distanceToSqr(foe);
			if (d < nearest) {
				nearest = d;
				threat = foe;
			}
		}
		if (threat != null) {
			startEscape(threat, 0.0F);
		}
	}

	private boolean isDangerousMelee(LivingEntity foe) {
		boolean melee = foe instanceof CompanionEntity c ? c.isMeleeFighter()
				: !(foe instanceof RangedAttackMob)
				&& !(foe instanceof Player p && p.getMainHandItem().getItem() instanceof ProjectileWeaponItem);
		if (!melee || foe.getAttribute(Attributes.ATTACK_DAMAGE) == null) return false;
		return foe.getAttributeValue(Attributes.ATTACK_DAMAGE) >= getMaxHealth() * ESCAPE_DANGEROUS;
	}

	private boolean huntsMe(LivingEntity foe) {
		if (foe instanceof Mob mob) return mob.getTarget() == this;
		// A non-mob foe such as a player counts as hunting only when within 4 blocks (16 squared).
		return distanceToSqr(foe) < 16.0;
	}

	// fly to the ally farthest from every foe, or straight away from the attacker if none is safer
	private void startEscape(LivingEntity attacker, float amount) {
		List<LivingEntity> foes = new ArrayList<>(level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(ESCAPE_SCAN),
				e -> e.isAlive() && Threat.isFoeOf(this, e)));
		// The attacker is always included, even if it is outside the scan or not flagged as a foe,
		// so the foe list is never empty and safety stays finite.
		if (!foes.contains(attacker)) foes.add(attacker);
		List<LivingEntity> allies = new ArrayList<>(level().getEntitiesOfClass(CompanionEntity.class,
				getBoundingBox().inflate(ESCAPE_SCAN),
				c -> c != this && c.isAlive() && !c.isDowned() && c.isRecruited()
						&& getOwnerUUID() != null && getOwnerUUID().equals(c.getOwnerUUID())));
		if (getOwner() instanceof Player leader && leader.isAlive() && !leader.isSpectator()
				&& leader.level() == level() && distanceTo(leader) <= ESCAPE_SCAN) {
			allies.add(leader);
		}

		double hereSafety = safety(position(), foes);
		LivingEntity best = null;
		// An ally must be strictly more than 5 blocks safer than the current spot. If foes are 3
		// blocks away here, the ally's nearest foe must be beyond 8.
		double bestSafety = hereSafety + ESCAPE_MIN_GAIN;
		for (var ally : allies) {
			double safe = safety(ally.position(), foes);
			if (safe > bestSafety) {
				bestSafety = safe;
				best = ally;
			}
		}
		Vec3 away = null;
		if (best == null) {
			var from = position().subtract(attacker.position());
			from = new Vec3(from.x, 0.0, from.z);
			// A zero-length offset cannot be normalized, so the reversed look direction is used
			// instead.
			if (from.lengthSqr() < 1.0E-4) {
				from = getLookAngle().reverse();
			}
			away = position().add(from.normalize().scale(ESCAPE_AWAY));
		}

		escapeTo = best;
		escapePoint = away;
		escapeTicks = ESCAPE_MAX_TICKS;
		escapeCooldown = ESCAPE_COOLDOWN;
		setTarget(null);
		if (!flying) beginFlight();
		// The flight is kept committed for at least the whole escape window without shortening a
		// longer commitment.
		flightCommit = Math.max(flightCommit, ESCAPE_MAX_TICKS);
		setFlightTarget(escapeDestination());

		if (level() instanceof ServerLevel server) {
			server.sendParticles(ParticleTypes.END_ROD, getX(), getY(1.0), getZ(), 12, 0.4, 0.4, 0.4, 0.05);
			if (DevHooks.tracing()) {
				server.getServer().getPlayerList().broadcastSystemMessage(Component.literal(String.format(Locale.ROOT,
						"[escape] %s flies from %s (%s) to %s",
						getName().getString(),
						attacker.getName().getString(),
						amount > 0.0F
								? String.format(Locale.ROOT, "hit for %.1f", amount)
								: String.format(Locale.ROOT, "foreseen at %.1f blocks", distanceTo(attacker)),
						best != null ? best.getName().getString() : "open air")), false);
			}
		}
	}

	// distance from a point to the nearest foe
	private static double safety(Vec3 at, List<LivingEntity> foes) {
		double nearest = Double.MAX_VALUE;
		for (var foe : foes) {
			nearest = Math.min(nearest, foe.position().distanceTo(at));
		}
		return nearest;
	}

	private void tickEscape() {
		// The cooldown counts down even while fleeing, so the 400 ticks run from the start of the
		// escape.
		if (escapeCooldown > 0) escapeCooldown--;
		if (!isEscaping()) {
			senseDanger();
			return;
		}
		escapeTicks--;
		var to = escapeTo;
		// An aborted escape leaves flightCommit as it is; only a finished escape clears it.
		if ((to != null && (!to.isAlive() || to.level() != level())) || isDowned() || !flying) {
			escapeTicks = 0;
			escapeTo = null;
			escapePoint = null;
			return;
		}
		setTarget(null);
		var dest = escapeDestination();
		setFlightTarget(dest);
		// arrived (horizontally) or out of time
		if (position().distanceToSqr(dest.x, getY(), dest.z) < 9.0 || escapeTicks <= 0) {
			escapeTicks = 0;
			escapeTo = null;
			escapePoint = null;
			flightCommit = 0;
		}
	}

	private double dodgeDriveSpeed() {
		return "columbina".equals(profile().id().getPath()) ? 1.0 / 1.4 : 0.5;
	}

	private double dodgeLeapHeight() {
		return "columbina".equals(profile().id().getPath()) ? 0.524 : 0.34;
	}

	private int dodgeStrikeTick = -1;
	private int dodgeDriveTicks = 0;
	private int dodgeDriveDelay = 0;
	private double dodgeDriveSpeed = 0.5;
	private double dodgeDirX;
	private double dodgeDirZ;

	private static final int DODGE_COOLDOWN = 300;
	private static final int DODGE_IFRAME_TICKS = 8;
	private static final double DODGE_POWER = 0.85;
	private static final double DODGE_DISTANCE = 1.8;
	private static final double BLINK_DISTANCE = 3.0;
	/** How long to keep facing the threat after a dodge. */
	private static final int DODGE_FACING_TICKS = 10;
	/** Ticks after a dodge before the dodge_strike counter is due. */
	private static final int DODGE_STRIKE_DELAY = 18;
	private static final double DODGE_STRIKE_RANGE = 7.0;

	private static final int DODGE_ANTICIPATION_TICKS = 8;

	private static final double COLUMBINA_DODGE_EXTRA = 1.5;
	private static final double COLUMBINA_DODGE_LEAP = 0.524;
	private static final int DODGE_DRIVE_TICKS = 7;
	private static final double DODGE_DRIVE_SPEED = 0.5;
	private static final int DODGE_RECOIL_TICKS = 3;
	private static final double DODGE_RECOIL_SPEED = 0.25;
	/**
	 * 7 + 8 + 3 + 10 = 28 ticks.
	 */
	private static final int DODGE_LOCK_TICKS = DODGE_DRIVE_TICKS + DODGE_ANTICIPATION_TICKS
			+ DODGE_RECOIL_TICKS + DODGE_FACING_TICKS;
	private LivingEntity dodgeStrikeThreat;

	/** Grants dodge i-frames from a non-dodge source. */
	public void grantDodgeIframes(int ticks) {
		dodgeIframeTicks = Math.max(dodgeIframeTicks, ticks);
	}

	/** Tries to evade an incoming hit. Returns true if the strike was avoided. */
	private boolean tryDodge(DamageSource source, float amount) {
		// companions with their own evasion hand the hit to it; owner blows are never evaded
		if (!level().isClientSide() && amount > 0.0F
				&& HarleyKit.fightsAsHerself(this) && Evade.handles(this)) {
			var threat = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
			// The owner is never chosen as a counter target.
			var counter = source.getEntity() instanceof LivingEntity le && le != getOwner() ? le : null;
			return threat != null && threat != getOwner() && com.lanvetix.wanderers.companion.traversal.Evade.tryEvade(this, threat, counter);
		}
		if (level().isClientSide() || amount <= 0.0F || dodgeCooldown > 0
				|| !isRecruited()
				|| (!hasAbility("dodge") && !fleurDashes() && !RaidenKit.blinksToDodge(this))
				|| isCasting()) {
			return false;
		}
		var threat = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
		if (threat == null) return false;
		LivingEntity strikeTarget = source.getEntity() instanceof LivingEntity le ? le : null;
		// The owner is never made the target of a dodge counter.
		if (strikeTarget == getOwner()) strikeTarget = null;
		return performDodge(threat, strikeTarget);
	}

	/** Dodges the threat; returns true if a dodge was made. */
	private boolean performDodge(Entity threat, LivingEntity strikeTarget) {
		if (fleurDashes()) return fleurDashDodge(threat, strikeTarget);
		// Raiden blinks instead of stepping
		if (RaidenKit.blinksToDodge(this)) {
			boolean went = RaidenKit.blinkDodge(this, threat);
			if (went) dodgeCooldown = RaidenKit.blinkDodgeCooldown(this);
			return went;
		}
		// direction away from the threat (XZ); fall back to the reversed look direction
		var threatPos = threat.position();
		var flatAway = this.position().subtract(threatPos);
		flatAway = new Vec3(flatAway.x, 0.0, flatAway.z);
		if (flatAway.lengthSqr() < 1.0E-4) {
			flatAway = this.getLookAngle().reverse();
			flatAway = new Vec3(flatAway.x, 0.0, flatAway.z);
		}
		Vec3 away = flatAway.normalize();

		boolean blink = dodgesByBlink();
		double reach = blink ? BLINK_DISTANCE : DODGE_DISTANCE;
		// only directions with a safe landing are candidates
		List<DodgeOption> options = new java.util.ArrayList<>();
		options.add(new DodgeOption(away, "dodge"));
		if (dodgesSideways()) {
			// This is the away direction rotated a quarter turn in the horizontal plane.
			Vec3 left = new Vec3(-away.z, 0.0, away.x);
			options.add(new DodgeOption(left, "dodge_left"));
			options.add(new DodgeOption(left.reverse(), "dodge_right"));
		}
		// Every landing is tested at the full reach. If none is safe, no dodge happens and no
		// cooldown or i-frames are spent.
		options.removeIf(o -> !isDodgeLandingSafe(o.dir(), reach));
		if (options.isEmpty()) return false;
		// The choice is uniform among the safe directions, so a blocked side only narrows the
		// choice.
		DodgeOption chosen = options.get(getRandom().nextInt(options.size()));

		if (blink) {
			blinkDodge(position().add(chosen.dir().scale(reach)));
		} else {
			dodgeDirX = chosen.dir().x;
			dodgeDirZ = chosen.dir().z;
			dodgeDriveDelay = DODGE_ANTICIPATION_TICKS;
			dodgeDriveTicks = 0;
			dodgeFacingYaw = yawToward(threatPos);      // square to the blow
			faceYaw(dodgeFacingYaw);
			dodgeFacingTicks = DODGE_FACING_TICKS;
			playActionAnim(chosen.anim());
			// `dodge_strike`: schedule a counter on the striker, or the nearest foe
			if (traitValue("dodge_strike") > 0.0) {
				LivingEntity target = (strikeTarget != null && strikeTarget.isAlive())
						? strikeTarget : nearestStrikeTarget();
				dodgeStrikeThreat = target;
				dodgeStrikeTick = tickCount + DODGE_STRIKE_DELAY;
				// -1 is synced when no counter target exists.
				entityData.set(DODGE_TARGET_ID, target != null ? target.getId() : -1);
			}
		}
		// This is reached for both the blink and the stepping dodge.
		dodgeCooldown = dodgeCooldownTicks();
		dodgeIframeTicks = 16; // ~0.8s of invulnerability
		return true;
	}

	// Fleurdelys dash-dodge: through the foe to this far behind it, for foes within the max range
	private static final double FLEUR_DASH_BEHIND = 2.0;
	private static final double FLEUR_DASH_MAX = 8.0;
	private boolean fleurDashes() {
		return cartethyia() != null && cartethyia().isFleurdelys();
	}

	private boolean fleurDashDodge(Entity threat, LivingEntity strikeTarget) {
		var kit = cartethyia();
		var foe = strikeTarget != null ? strikeTarget : (threat instanceof LivingEntity le ? le : null);
		if (foe == null || !kit.canDashDodge()) return false;
		var to = foe.position().subtract(position());
		to = new Vec3(to.x, 0.0, to.z);
		double dist = to.length();
		// Below 0.001 the direction is undefined; past 8 blocks no dash is made.
		if (dist < 1.0E-3 || dist > FLEUR_DASH_MAX) return false;
		var dir = to.scale(1.0 / dist);
		// For example, a foe 5 blocks away gives a landing 7 blocks along the line, 2 beyond it.
		double total = dist + FLEUR_DASH_BEHIND;
		if (!isDodgeLandingSafe(dir, total)) return false;
		kit.dashDodge(foe, position().add(dir.scale(total)));
		// The cooldown is a fixed 20 ticks here, and the i-frames come from the kit rather than
		// the 16-tick default.
		dodgeCooldown = 20;
		dodgeIframeTicks = kit.dodgeTicksLeft();
		return true;
	}

	private static final int  BLEND_TICKS = 3;
	private static final String FACE_MOOD_CONTROLLER = "face_mood";

	/** The nearest foe within strike range, for the dodge counter. */
	private LivingEntity nearestStrikeTarget() {
		LivingEntity best = null;
		// Seeding with 7² keeps only foes strictly within 7 blocks, since the inflated box is a
		// cube.
		double bestSq = DODGE_STRIKE_RANGE * DODGE_STRIKE_RANGE;
		for (var e : level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(DODGE_STRIKE_RANGE),
				other -> other != this && other.isAlive() && Threat.isFoeOf(this, other))) {
			double d = distanceToSqr(e);
			if (d < bestSq) {
				bestSq = d;
				best = e;
			}
		}
		return best;
	}
}
