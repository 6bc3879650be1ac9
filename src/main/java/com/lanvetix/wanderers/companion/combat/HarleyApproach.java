package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.companion.traversal.Traversal;
import com.lanvetix.wanderers.companion.traversal.TraversalSpots;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The approach pass: Harley's answer to *getting there*. When the company and ground say it's the
 * right move, he swings around behind a foe or comes down on it from above — and he stands down the
 * instant he's seen, hurt, or anyone's in trouble.
 *
 * The tactics reuse the traversal pounce and the kit verbs ({@link HarleyKit#silentTakedown},
 * {@link HarleyKit#dropAttack}). Tag {@code [harley]}; one log line per decision when tracing.
 */
public final class HarleyApproach {
	private HarleyApproach() {}

	enum Mode { DIRECT, FLANK, VANTAGE }

	private static final class Plan {
		Mode mode = Mode.DIRECT;
		LivingEntity target;
		long until;
		int phase; // vantage: 0 = climbing, 1 = poised
		@Nullable Vec3 spot;
		@Nullable TraversalSpots.Spot perch;
		long stuckSince;
		int seenTicks;
	}

	// Per companion, runtime-only.
	private static final Map<CompanionEntity, Plan> PLANS = new WeakHashMap<>();

	private static final boolean STAGE = DevHooks.tracing();
	private static final long FLANK_TICKS = 200;  // ~10 s to make the swing
	private static final long VANTAGE_TICKS = 300; // ~15 s to find and hold the high ground
	private static final int NEW_FIGHT = 200;     // ~10 s since the last landed blow before an approach may start

	/** True while this Harley is off executing a tactic on his current target. */
	public static boolean active(CompanionEntity c) {
		Plan p = PLANS.get(c);
		return p != null && p.mode != Mode.DIRECT && c.getTarget() == p.target;
	}

	/**
	 * Drives the approach for the current target, or clears the old one and lets vanilla close in
	 * directly.
	 */
	static void tick(CompanionEntity c, ServerLevel level, int lastLanded) {
		LivingEntity t = c.getTarget();
		if (!c.isRecruited() || t == null || !t.isAlive() || !(c.getOwner() instanceof LivingEntity owner)) {
			// No target or no owner: plain vanilla melee.
			Plan old = PLANS.remove(c);
			// Only FLANK and VANTAGE crouch, so only their plans need the crouch released.
			if (old != null && old.mode != Mode.DIRECT) c.setShiftKeyDown(false);
			return;
		}
		long now = level.getGameTime();
		Plan p = PLANS.get(c);
		// A plan is decided once per target. A DIRECT plan, whether chosen, forced by a recent
		// blow or set after an abort, sticks until the target changes, so there is no second
		// attempt on the same foe.
		if (p == null || p.target != t) {
			if (p != null && p.mode != Mode.DIRECT) c.setShiftKeyDown(false);
			// lastLanded is on the companion's tickCount clock. A blow landed within the last 200
			// ticks, or the kit being busy, forces plain melee.
			boolean freshFight = c.tickCount - lastLanded > NEW_FIGHT && !HarleyKit.busy(c);
			p = freshFight ? decide(c, t, owner, level, now) : direct(t);
			PLANS.put(c, p);
		}
		if (p.mode == Mode.DIRECT) return; // vanilla closes in

		// Run the swing, but never past the point the mission (or the moment) turns against us.
		String why = abortReason(c, owner, p, now);
		if (why != null) {
			go(c, p, "abort: " + why);
			return;
		}
		if (p.mode == Mode.FLANK) flank(c, p, t, level, now);
		else vantage(c, p, t, level, now);
	}

	private static Plan direct(LivingEntity t) {
		Plan p = new Plan();
		p.target = t;
		return p;
	}

	private static Plan decide(CompanionEntity c, LivingEntity t, LivingEntity owner, ServerLevel level, long now) {
		Plan p = direct(t);
		// The company reads as slack: allies against the foes in the bubble. Strength weighs
		// (tank/bruiser/paladin worth two, everyone else one).
		List<CompanionEntity> allies = level.getEntitiesOfClass(CompanionEntity.class,
				owner.getBoundingBox().inflate(24),
				m -> m != c && m.isAlive() && !m.isDowned() && m.isRecruited()
						&& owner.equals(m.getOwner()));
		// Harley counts as one. For example, with a tank and one other ally, slack is 1 + 2 + 1 =
		// 4; five foes against three bodies takes 2 off, leaving 2. Hurt costs 3 more, and hunted
		// costs 2.
		int slack = 1;
		for (CompanionEntity a : allies) {
			var role = CompanionClassification.of(ResourceLocation.parse(a.getProfileId())).role();
			slack += (role == CombatRole.TANK || role == CombatRole.BRUISER || role == CombatRole.PALADIN) ? 2 : 1;
		}
		var foes = HarleyKit.foesNear(c, c.position(), 16);
		slack -= Math.max(0, foes.size() - (allies.size() + 1));
		// Anyone hurt (owner included) makes a solo maneuver much less affordable.
		boolean hurt = owner.getHealth() < owner.getMaxHealth() * 0.5f
				|| allies.stream().anyMatch(a -> a.getHealth() < a.getMaxHealth() * 0.5f);
		if (hurt) slack -= 3;
		boolean hunted = foes.stream().anyMatch(
				f -> f instanceof Mob m && m.getTarget() == c && f.distanceTo(c) < 10f);
		if (hunted) slack -= 2;
		double blow = c.computeStats().get(StatKey.ATTACK_DAMAGE) * 1.2;
		// Weak means every nearby foe falls to three blows of 1.2× attack damage. At damage 5 that
		// is 18 health or less. No foes at all is never weak.
		boolean weak = !foes.isEmpty() && foes.stream().allMatch(f -> f.getHealth() <= blow * 3);
		// A flank needs cover around the mark; a clearing is where a maneuver looks foolish.
		int cover = cover(level, t.blockPosition());
		// VANTAGE needs slack of 4 or more, while FLANK needs only 2 plus cover of 6. When both
		// qualify, the perch wins.
		TraversalSpots.Spot perch = slack >= 4 && !weak ? findPerch(c, t, level) : null;

		if (weak || slack < 2) p.mode = Mode.DIRECT; // up close with it
		else if (perch != null) {
			p.mode = Mode.VANTAGE; p.perch = perch; p.until = now + VANTAGE_TICKS;
		} else if (cover >= 6) {
			p.mode = Mode.FLANK; p.until = now + FLANK_TICKS;
		} else {
			p.mode = Mode.DIRECT; // open ground with no high ground nearby: stand and fight
		}
		if (STAGE) {
			Wanderers.LOGGER.info("[harley] approach {} on {}: slack {} (allies {}, foes {}, hurt {}, hunted {}), weak {}, cover {}, perch {}",
					p.mode, t.getName().getString(), slack, allies.size(), foes.size(), hurt,
					hunted, weak, cover, perch == null ? "-" : BlockPos.containing(perch.feet()).toShortString());
		}
		return p;
	}

	private static @Nullable String abortReason(CompanionEntity c, LivingEntity owner, Plan p, long now) {
		if (now > p.until) return "out of time";
		// The owner threshold here (35%) is below the 50% used when deciding, so a plan started at
		// 45% owner health doesn't abort at once.
		if (owner.getHealth() < owner.getMaxHealth() * 0.35f) return "the player is in trouble";
		if (c.getLastHurtByMob() != null && c.tickCount - c.getLastHurtByMobTimestamp() < 10) return "found and hit";
		for (CompanionEntity a : c.level().getEntitiesOfClass(CompanionEntity.class,
				owner.getBoundingBox().inflate(24), m -> m != c && m.isRecruited() && owner.equals(m.getOwner()))) {
			if (a.isDowned() || a.getHealth() < a.getMaxHealth() * 0.35f) return "an ally is in trouble";
		}
		return null;
	}

	private static void go(CompanionEntity c, Plan p, String why) {
		p.mode = Mode.DIRECT; // blocks re-decisions until the target changes
		c.setShiftKeyDown(false);
		if (STAGE) Wanderers.LOGGER.info("[harley] approach over: {}", why);
	}

	// --- FLANK -------------------------------------------------------------------------------

	private static void flank(CompanionEntity c, Plan p, LivingEntity t, ServerLevel level, long now) {
		double d = c.distanceTo(t);
		boolean inView = seen(t, c);
		// Spotted while still making the swing: it's over (debounced over 15 ticks, so a corner
		// glimpse doesn't flicker the decision).
		p.seenTicks = inView && d < 5.0 ? p.seenTicks + 1 : 0;
		if ((t instanceof Mob m && m.getTarget() == c) || p.seenTicks >= 15) {
			go(c, p, String.format("spotted on the way (%.1f from him, at %.1f %.1f, targeted %s)",
					d, c.getX(), c.getZ(), t instanceof Mob mm && mm.getTarget() == c));
			return;
		}
		// This branch catches a mark that is behind and unaware but still 2.4–4.5 away. The strike
		// below therefore fires inside 2.4, or at any range under 4.5 once the mark is aware.
		if (d < 4.5 && d > 2.4 && behind(t, c) && HarleyKit.unaware(c, t)) {
			// On the mark, almost there: close the last gap quietly rather than strolling in.
			if (now % 4 == 0) c.getNavigation().moveTo(t, 0.9);
			return;
		}
		if (d < 4.5 && behind(t, c)) {
			// In the blind arc: the deep strike this approach exists for.
			c.setShiftKeyDown(false);
			HarleyKit.faceFoe(c, t);
			// If neither blow lands, the plan stays FLANK and tries again next tick.
			if (HarleyKit.silentTakedown(c, t)) {
				go(c, p, "silent takedown");
			} else if (HarleyKit.strike(c, t)) {
				go(c, p, "struck from behind");
			}
			return;
		}
		// Keep the arc, crouched so the creep isn't advertised.
		c.setShiftKeyDown(true);
		if (p.spot == null || now % 20 == 0) p.spot = flankSpot(c, t, level);
		if (p.spot != null && now % 8 == 0) {
			// Route by heading when the mark is in view: swing 45° further around him, away from his
			// facing, at a radius of at least 7, so the run carries into his behind-arc.
			Vec3 aim;
			if (inView) {
				Vec3 v = c.position().subtract(t.position()).multiply(1, 0, 1);
				double rad = Math.max(7.0, v.length());
				double ang = Math.atan2(v.z, v.x);
				Vec3 look = Vec3.directionFromRotation(0, t.getYRot());
				double facing = Math.atan2(look.z, look.x);
				// Turn toward whichever side of the facing line his flank already leans against.
				double turn = Math.toDegrees(ang - facing);
				// The sign only picks the side, so each repath turns a further 45° away from the
				// facing. For example, at 90° off his heading the aim is 135°, then 180°, which is
				// straight behind him.
				turn = Mth.wrapDegrees((float) turn) >= 0 ? 45.0 : -45.0;
				double next = ang + Math.toRadians(turn);
				aim = t.position().add(Math.cos(next) * rad, 0, Math.sin(next) * rad);
			} else {
				// Once the chosen spot is in reach, walk the mark instead.
				aim = c.position().distanceTo(p.spot) < 1.5 ? t.position() : p.spot;
			}
			c.getNavigation().moveTo(aim.x, aim.y, aim.z, 1.0);
		}
	}

	/** A spot ~3-7 blocks off the mark: out of his facing arc, hidden from nearby foes, close to Harley. */
	private static @Nullable Vec3 flankSpot(CompanionEntity c, LivingEntity t, ServerLevel level) {
		Vec3 best = null;
		double bestScore = -1e9;
		Vec3 look = Vec3.directionFromRotation(0, t.getYRot());
		var foes = HarleyKit.foesNear(c, t.position(), 12);
		for (int i = 0; i < 18; i++) {
			double a = level.getRandom().nextDouble() * Math.PI * 2;
			double r = 3 + level.getRandom().nextDouble() * 4;
			int x = (int) Math.floor(t.getX() + Math.cos(a) * r);
			int z = (int) Math.floor(t.getZ() + Math.sin(a) * r);
			// The heightmap is read only in loaded chunks. If all 18 samples are skipped, no spot
			// is returned.
			if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			if (Math.abs(y - t.getY()) > 2.5) continue; // no plotting against a cliff
			Vec3 p = new Vec3(x + 0.5, y, z + 0.5);
			Vec3 to = p.subtract(t.position()).multiply(1, 0, 1).normalize();
			// A dot below -0.3 means more than about 107° off his heading. Being out of his arc is
			// worth 3, each foe whose sight is blocked adds 1, and every block from Harley costs
			// 0.1.
			double score = (look.dot(to) < -0.3 ? 3 : 0) // out of his arc
					- p.distanceTo(c.position()) * 0.1;
			for (LivingEntity f : foes) if (!lineOfSight(level, f, p.add(0, 1, 0))) score += 1; // broken line
			if (score > bestScore) { bestScore = score; best = p; }
		}
		return best;
	}

	// --- VANTAGE -----------------------------------------------------------------------------

	private static void vantage(CompanionEntity c, Plan p, LivingEntity t, ServerLevel level, long now) {
		var perch = p.perch;
		var tr = c.traversal();
		if (p.phase == 0) {
			var end = perch.thin() ? Traversal.End.PERCH : Traversal.End.STAND;
			if (tr.canPounce(perch.feet(), end) && tr.pounce(perch, end)) {
				p.phase = 1;
				c.setShiftKeyDown(false);
				return;
			}
			// No jump yet: walk under the perch, crouched so the rise stays unannounced.
			c.setShiftKeyDown(true);
			if (now % 10 == 0) c.getNavigation().moveTo(perch.feet().x, c.getY(), perch.feet().z, 1.1);
			// Zero marks the timer as unset. It runs from the first failed pounce and is never
			// reset, so after 140 ticks (about 7 s) without a jump the plan ends.
			if (p.stuckSince == 0) p.stuckSince = now;
			else if (now - p.stuckSince > 140) go(c, p, "no way up");
			return;
		}
		if (tr.inMotion()) return; // mid-jump
		c.getLookControl().setLookAt(t, 20f, 20f);
		// Without a drop he holds the perch until an abort; VANTAGE_TICKS covers the climb and the
		// wait together.
		if (HarleyKit.unaware(c, t) && HarleyKit.canDropOn(c, t)
				&& HarleyKit.dropAttack(c, t)) {
			go(c, p, "came down on him");
		}
		// Otherwise hold the high ground.
	}

	private static @Nullable TraversalSpots.Spot findPerch(CompanionEntity c, LivingEntity t, ServerLevel level) {
		TraversalSpots.Spot best = null;
		double bestScore = -1e9;
		BlockPos at = t.blockPosition();
		for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) {
			double flat = Math.sqrt(dx * dx + dz * dz);
			if (flat < 1.5 || flat > 8) continue; // too close to throw off, too far to be useful
			// The first standable spot from the top decides the column. If its height over the
			// mark falls outside 2.5–6.5, lower spots in that column are not tried.
			for (int dy = 6; dy >= 2; dy--) { // the highest standable spot in the column only
				var s = TraversalSpots.standOn(level, c, at.offset(dx, dy, dz));
				if (s == null) continue;
				double h = s.feet().y - t.getY();
				if (h < 2.5 || h > 6.5) break; // that's the only column entry: no fit at this spot
				// For example, 5 blocks up and 10 from Harley scores 2.5 − 1.5 = 1.0.
				double score = h * 0.5 - s.feet().distanceTo(c.position()) * 0.15;
				if (score > bestScore) { bestScore = score; best = s; }
				break;
			}
		}
		return best;
	}

	// --- the small truths both tactics lean on -----------------------------------------------

	/** Whether the foe has Harley in view: targeting him, or facing within 60° of him with line of sight. */
	static boolean seen(LivingEntity foe, CompanionEntity c) {
		if (foe instanceof Mob m && m.getTarget() == c) return true;
		Vec3 look = foe.getViewVector(1).multiply(1, 0, 1).normalize();
		Vec3 to = c.position().subtract(foe.position()).multiply(1, 0, 1).normalize();
		// A dot above 0.5 is within 60° either side, measured horizontally only.
		return look.dot(to) > 0.5 && foe.hasLineOfSight(c);
	}

	/** Deep in the rear arc (±100° off the mark's heading), not merely off-angle. */
	private static boolean behind(LivingEntity foe, CompanionEntity c) {
		Vec3 look = Vec3.directionFromRotation(0, foe.getYRot());
		Vec3 to = c.position().subtract(foe.position()).multiply(1, 0, 1).normalize();
		return look.dot(to) < -0.17; // cos(100°)
	}

	private static boolean lineOfSight(ServerLevel level, LivingEntity from, Vec3 to) {
		return level.clip(new ClipContext(from.getEyePosition(), to,
				ClipContext.Block.VISUAL,
				ClipContext.Fluid.NONE, from)).getType()
				== HitResult.Type.MISS;
	}

	/** Leaves and logs within 4 blocks around and 2 above, plus solid blocks above ground level. */
	static int cover(ServerLevel level, BlockPos at) {
		int n = 0;
		var p = new BlockPos.MutableBlockPos();
		// This scans 9×9×3 = 243 blocks. Leaves and logs count at the mark's feet level too; other
		// solid blocks count only above it.
		for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) for (int dy = 0; dy <= 2; dy++) {
			p.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
			BlockState s = level.getBlockState(p);
			if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
					|| (dy > 0 && s.isSolidRender(level, p))) n++;
		}
		return n;
	}

}
