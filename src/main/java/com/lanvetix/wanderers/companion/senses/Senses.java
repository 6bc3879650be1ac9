package com.lanvetix.wanderers.companion.senses;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * How a wanderer sees and hears things around them.
 */
public final class Senses {

	/** On outside production; in production only with
		`-Dwanderers.senses=true`. */
	public static volatile boolean enabled = !FMLEnvironment.production
		|| Boolean.getBoolean("wanderers.senses");

	public static volatile boolean forceStealth = false;

	private Senses() {}



	/** Per-wanderer perception knobs. */
	public record Profile(
		float sightRange,
		float darkSight,     // floor on the light factor in total darkness
		float hearingRadius,
		float hearingGain,
		float awarenessRate,
		float periphery      // cone factor beyond the focus cone
	) {
		/**
		 * Used for any path that has no entry in PROFILES.
		 */
		static final Profile DEFAULT = new Profile(24f, 0f, 16f, 1f, 2f, 0.4f);
	}

	private static final Map<String, Profile> PROFILES = Map.of(
		"ram",   new Profile(32f, 0.15f, 20f, 1.25f, 2.4f, 0.5f),
		"puck",  new Profile(24f, 0.8f,  16f, 1.0f, 2f, 0.4f),
		"kokomi",new Profile(24f, 0f,    18f, 1.1f,  2.2f, 0.45f),
		"furina",new Profile(22f, 0f,    16f, 1.0f,  1.4f, 0.3f));

	/**
	 * Never returns null. An unknown path gets DEFAULT.
	 */
	public static Profile profile(String path) {
		return PROFILES.getOrDefault(path, Profile.DEFAULT);
	}



	// ── field of view ────────────────────────────────────────────────────
	//
	// Direct vision gets confirmed exactly; movement over a wide arc is
	// weighted down in the periphery.

	static final float CONE_FOCUS = 60f;    // directly ahead: detection is exact
	static final float CONE_EDGE = 100f;    // beyond this nothing is perceived
	static final float CONE_VERTICAL = 40f; // vertical half-angle of the cone

	/** So close that facing is no longer the question. */
	static final double FELT_RANGE = 2.0;

	/**
	 * How plainly she can perceive {@code target} from {@code eyes}, 0-1.
	 */
	public static float visibility(LivingEntity eyes, LivingEntity target, Profile p) {
		Level level = eyes.level();
		Vec3 eye = eyes.getEyePosition();
		Vec3 at = target.getBoundingBox().getCenter();
		double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
		double horiz = Math.sqrt(dx * dx + dz * dz);
		double dist = Math.sqrt(horiz * horiz + dy * dy);

		// Vision carries farther from high ground; below the horizon it doesn't.
		double above = eye.y - target.getY();
		// Range grows 4% per block the eyes sit above the target's feet, capped at 12 blocks. For
		// example, sight 24 from 12 up reaches 24 × 1.48 = 35.52.
		double range = p.sightRange() * (1.0 + 0.04 * Mth.clamp(above, 0.0, 12.0));
		if (dist > range)
			return 0f;

		float cone = 1f;
		boolean periphery = false;
		// Within two blocks the facing checks are skipped and cone stays 1.
		if (dist > FELT_RANGE) {
			// Mob.lookAt's own formula, so "where she's looking" and "where
			// she can see" answer the question the same way.
			float yawTo = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
			// wrapDegrees folds the difference into ±180, so off runs from 0 to 180.
			float off = Math.abs(Mth.wrapDegrees(yawTo - eyes.getYHeadRot()));
			if (off > CONE_EDGE)
				return 0f;
			if (off > CONE_FOCUS) {
				cone = p.periphery();
				periphery = true;
			}
			// Negated because pitch is positive when looking down, matching getXRot.
			float pitchTo = (float) -(Mth.atan2(dy, horiz) * Mth.RAD_TO_DEG);
			if (Math.abs(pitchTo - eyes.getXRot()) > CONE_VERTICAL)
				return 0f;
		}

		// Full strength out to 35% of range, then easing to 0 at range. With range 24, that is
		// full to 8.4 and 0.5 at 16.2.
		float distance = 1f - smoothstep((float) (range * 0.35), (float) range, (float) dist);

		// Light-emitting blocks held by the target count as light at the target.
		int lt = level.getMaxLocalRawBrightness(BlockPos.containing(target.getEyePosition()));
		lt = Math.max(lt, Math.max(lightOf(target.getMainHandItem()),
			lightOf(target.getOffhandItem())));
		float light;
		if (target.isCurrentlyGlowing() || eyes.hasEffect(MobEffects.NIGHT_VISION)) {
			light = 1f;
		} else {
			// Power-1.5 falloff from full brightness down to a 0.12 floor.
			light = 0.12f + 0.88f * (float) Math.pow(lt / 15.0, 1.5);
			// Dark sight puts a floor under the light factor.
			light = Math.max(light, p.darkSight());
			// Eyes in brighter light than the target see less into the dark.
			int lo = level.getMaxLocalRawBrightness(BlockPos.containing(eye));
			// Each level the eyes sit brighter than the target costs 3.5%, never below 0.6. For
			// example, eyes at 15 and target at 5 give 0.65.
			light *= Mth.clamp(1f - 0.035f * Math.max(0, lo - lt), 0.6f, 1f);
		}

		// Silhouette against the daytime sky.
		float height = 1f;
		if (target.getY() > eye.y + 1.0 && level.isDay()
				&& level.canSeeSky(BlockPos.containing(target.getEyePosition()).above()))
			height = 1.35f;

		float posture = target.isCrouching() ? 0.6f : 1f;
		if (target.isInvisible()) // worn armour still shows, with a 0.1 cover floor
			posture *= 0.7f * Math.max(0.1f, target.getArmorCoverPercentage());

		// In the periphery, movement is what gets noticed.
		if (periphery) {
			double speed = Math.sqrt(Mth.square(target.getX() - target.xo)
				+ Mth.square(target.getZ() - target.zo));
			// Speed is horizontal blocks per tick since the last tick. At 0.2 or more the factor
			// is full; standing still keeps 0.25.
			posture *= 0.25f + 0.75f * (float) Mth.clamp(speed / 0.2, 0, 1);
		}

		// Capped because the 1.35 skyline factor can push the product past 1.
		float v = Math.min(1f, cone * distance * light * height * posture);

		// Line of sight is the expensive question, so it answers only after
		// everything cheaper has said yes.
		if (v < 0.05f)
			return 0f;
		return eyes.hasLineOfSight(target) ? v : 0f;
	}

	private static int lightOf(ItemStack stack) {
		return stack.getItem() instanceof BlockItem b
			? b.getBlock().defaultBlockState().getLightEmission() : 0;
	}

	/**
	 * Eases from 0 at a to 1 at b, passing 0.5 at the midpoint. Expects a < b.
	 */
	static float smoothstep(float a, float b, float x) {
		float t = Mth.clamp((x - a) / (b - a), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	// ── hearing ──────────────────────────────────────────────────────────

	/**
	 * How loud a game event is, 0-1; events not listed here are silent.
	 */
	static float loudness(Holder<GameEvent> event) {
		// Checks run loudest first and the first match returns.
		if (event.is(GameEvent.EXPLODE.key()) || event.is(GameEvent.LIGHTNING_STRIKE.key()))
			return 1f;
		if (event.is(GameEvent.PRIME_FUSE.key()))
			return 0.9f;
		if (event.is(GameEvent.ENTITY_DAMAGE.key()) || event.is(GameEvent.ENTITY_DIE.key()))
			return 0.7f;
		if (event.is(GameEvent.BLOCK_DESTROY.key())
			|| event.is(GameEvent.PROJECTILE_LAND.key())
			|| event.is(GameEvent.PROJECTILE_SHOOT.key()))
			return 0.6f;
		if (event.is(GameEvent.BLOCK_OPEN.key()) || event.is(GameEvent.BLOCK_CLOSE.key()))
			return 0.5f;
		if (event.is(GameEvent.HIT_GROUND.key()) || event.is(GameEvent.SPLASH.key())
			|| event.is(GameEvent.SWIM.key()))
			return 0.4f;
		if (event.is(GameEvent.STEP.key()))
			return 0.3f;
		if (event.is(GameEvent.EAT.key()) || event.is(GameEvent.DRINK.key()))
			return 0.2f;
		return 0f;
	}

}
