package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.CompanionInventoryScreen;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.physics.CompanionRig;
import com.lanvetix.wanderers.client.physics.CompanionRigs;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Turns a companion's head bone (and optionally a torso bone) toward where she is looking, or
 * toward the camera while a film shot holds her.
 *
 * With smoothing on, the target is stepped once per tick and the shown angle is interpolated
 * between the last two ticks every frame.
 */
@OnlyIn(value = Dist.CLIENT)
public final class CompanionLook {
  private CompanionLook() {
  }

  /**
   * Both limits are in degrees, measured relative to the body.
   */
  private static final float MAX_YAW = 65f;
  private static final float MAX_PITCH = 40f;

  private static final class Smooth {
    /**
     * MIN_VALUE never equals a real tickCount here, so the first call always steps.
     */
    int tick = Integer.MIN_VALUE;
    boolean seeded;
    double headYaw, headPitch;       // stepped toward the target once per tick
    double shownYaw, shownPitch;     // eased toward headYaw/headPitch
    /** The shown angles one tick ago, interpolated against the current ones each frame. */
    double prevShownYaw, prevShownPitch;
  }

  /**
   * Weak keys, so an entity that is no longer referenced drops its state.
   */
  private static final Map<CompanionEntity, Smooth> SMOOTH = new WeakHashMap<>();

  /** Head angles drawn this frame, including what the torso carried. */
  private static final Map<CompanionEntity, float[]> DRAWN = new WeakHashMap<>();

  static float[] drawnHead(CompanionEntity entity) {
    return DRAWN.get(entity);
  }

  /**
   * Average height of the model's pupil bones in blocks, or -1 if it has none. Memoised per model
   * resource.
   */
  static double eyeHeight(CompanionEntity entity,
                          GeoModel<CompanionEntity> model) {
    // The cache is keyed by model resource, so the first entity's bones decide for every entity
    // using that model. A -1 result is cached too. Entries stay until clearEyeHeights.
    return EYE_HEIGHT.computeIfAbsent(model.getModelResource(entity, null), key -> {
      Set<String> eyes = CompanionRigs
          .forModel(key).face().pupils().keySet();
      double sum = 0;
      int n = 0;
      for (var b : model.getAnimationProcessor().getRegisteredBones()) {
        if (eyes.contains(b.getName().toLowerCase(Locale.ROOT))) {
          // Pivots are in pixels, 16 to a block. For example, pupil pivots at 24 and 26 give 25/16
          // = 1.5625 blocks.
          sum += b.getPivotY() / 16d;
          n++;
        }
      }
      return n == 0 ? -1 : sum / n;
    });
  }

  private static final Map<ResourceLocation, Double>
      EYE_HEIGHT = new HashMap<>();

  public static void clearEyeHeights() {
    EYE_HEIGHT.clear();
  }

  /**
   * Pitch in degrees from her eyes to the eyes of her look focus, or NaN when she has no focus or
   * the model has no eye bones.
   */
  static double focusPitch(CompanionEntity entity,
                           GeoModel<CompanionEntity> model) {
    LivingEntity focus = entity.getLookFocus();
    double eyes = focus == null ? -1 : eyeHeight(entity, model);
    if (eyes < 0) return Double.NaN;
    var to = focus.getEyePosition();
    double dx = to.x - entity.getX();
    double dy = to.y - (entity.getY() + eyes);
    double dz = to.z - entity.getZ();
    // Converts radians to degrees and negates the result, since a positive pitch looks down. The
    // eye height is measured from her feet, not her interpolated position.
    return -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
  }

  public static void apply(CompanionEntity entity,
                           GeoModel<CompanionEntity> model) {
    CompanionRig.Look look = CompanionRigs.forModel(model.getModelResource(entity, null)).look();

    GeoBone head = null;
    for (var b : model.getAnimationProcessor().getRegisteredBones()) {
      // The first bone matching the rig's head name, compared case-insensitively, is used.
      if (b.getName().equalsIgnoreCase(look.headBone())) {
        head = b;
        break;
      }
    }
    if (head == null) return;

    boolean portrait = Minecraft.getInstance().screen
        instanceof CompanionInventoryScreen;
    float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    float netYaw, pitch;
    if (portrait) {
      // The inventory preview uses the current angles without interpolation.
      netYaw = entity.yHeadRot - entity.yBodyRot;
      pitch = entity.getXRot();
    } else {
      netYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot)
          - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
      pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
      // Look at the focus's eyes when she has one.
      double fromEyes = focusPitch(entity, model);
      if (!Double.isNaN(fromEyes)) pitch = (float) fromEyes;
    }
    netYaw = Mth.clamp(netYaw, -MAX_YAW, MAX_YAW);
    pitch = Mth.clamp(pitch, -MAX_PITCH, MAX_PITCH);
    // In flight mode 2 the head counters the body's flight pitch.
    if (entity.getFlightMode() == CompanionEntity.FLIGHT_FLY) pitch = -CompanionFlightPose.appliedPitch(entity);

    // When smoothing is on, it overwrites the per-frame angles computed above.
    if (look.smooth() && !portrait) {
      Smooth s = SMOOTH.computeIfAbsent(entity, e -> new Smooth());
      if (s.tick != entity.tickCount) {
        s.tick = entity.tickCount;
        double targetYaw = Mth.clamp(
            Mth.wrapDegrees(entity.yHeadRot - entity.yBodyRot), -MAX_YAW, MAX_YAW);
        double fromEyes = focusPitch(entity, model);
        double targetPitch = entity.getFlightMode() == CompanionEntity.FLIGHT_FLY ? -CompanionFlightPose.appliedPitch(entity)
            : Mth.clamp(Double.isNaN(fromEyes) ? entity.getXRot() : fromEyes,
                -MAX_PITCH, MAX_PITCH);
        // The first step snaps to the target so the head does not swing in from zero.
        if (!s.seeded) {
          s.prevShownYaw = s.shownYaw = s.headYaw = targetYaw;
          s.prevShownPitch = s.shownPitch = s.headPitch = targetPitch;
          s.seeded = true;
        }
        // Half the rig's look speed.
        double speed = look.speed() / 2.0;
        // There are two easing stages. With speed 0.4 and a target of 30 degrees from 0, headYaw
        // moves to 6 degrees and shownYaw to 6 × 0.258 ≈ 1.55 degrees.
        s.headYaw += (targetYaw - s.headYaw) * speed;
        s.headPitch += (targetPitch - s.headPitch) * speed;

        s.prevShownYaw = s.shownYaw;
        s.prevShownPitch = s.shownPitch;
        s.shownYaw += (s.headYaw - s.shownYaw) * 0.258;
        s.shownPitch += (s.headPitch - s.shownPitch) * 0.258;
      }
      // Interpolate between the last two ticks at the frame rate.
      netYaw = (float) Mth.lerp(partialTick, s.prevShownYaw, s.shownYaw);
      pitch = (float) Mth.lerp(partialTick, s.prevShownPitch, s.shownPitch);
    }

    // A film shot blends her gaze toward the camera by its weight.
    float film = portrait ? 0 : CinemaPlayer.filmWeight(entity);
    if (film > 0) {
      var lens = Minecraft.getInstance().gameRenderer
          .getMainCamera().getPosition();
      double eyes = eyeHeight(entity, model);
      Vec3 feet = entity.getPosition(partialTick);
      double fromY = eyes < 0 ? entity.getEyePosition(partialTick).y : feet.y + eyes;
      double dx = lens.x - feet.x;
      double dy = lens.y - fromY;
      double dz = lens.z - feet.z;
      // Camera yaw relative to the body, since the head is turned relative to the body.
      float bodyYaw = Mth.rotLerp(partialTick,
          entity.yBodyRotO, entity.yBodyRot);
      // Subtracting 90 converts the atan2 angle to Minecraft yaw, where 0 faces +Z.
      float camYaw = Mth.clamp(Mth.wrapDegrees(
          (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90 - bodyYaw),
          -MAX_YAW, MAX_YAW);
      float camPitch = Mth.clamp(
          (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875),
          -MAX_PITCH, MAX_PITCH);
      netYaw = Mth.lerp(film, netYaw, camYaw);
      // Flight mode 2 keeps its own head pitch.
      if (entity.getFlightMode() != CompanionEntity.FLIGHT_FLY) pitch = Mth.lerp(film, pitch, camPitch);
    }

    // If the model has no head bone, the method returns earlier, stores nothing, and leaves any
    // earlier DRAWN entry in place.
    turn(head, netYaw, pitch, look.tilt(), 1.0);

    // The torso may follow the turn by a fraction.
    double carried = 0;
    if (look.torsoBone() != null && look.torsoStrength() != 0) {
      for (var b : model.getAnimationProcessor().getRegisteredBones()) {
        if (!b.getName().equalsIgnoreCase(look.torsoBone())) continue;
        turn(b, netYaw, pitch, look.tilt(), look.torsoStrength());
        // Only a torso above the head in the hierarchy carries the head with it.
        if (isAncestor(b, head)) carried = look.torsoStrength();
        break;
      }
    }
    // With netYaw 20 and a torso strength of 0.5 on an ancestor torso, the stored yaw is 30.
    DRAWN.put(entity, new float[]{(float) (netYaw * (1 + carried)), (float) (pitch * (1 + carried))});
  }

  /** Whether the candidate is a parent, at any depth, of the bone. */
  private static boolean isAncestor(GeoBone candidate,
                                    GeoBone bone) {
    for (var b = bone.getParent(); b != null; b = b.getParent()) if (b == candidate) return true;
    return false;
  }

  /** Adds the look rotation, scaled by strength, on top of the bone's animated rotation. */
  private static void turn(GeoBone bone,
                           float yaw, float pitch, double tilt, double strength) {
    // Adds to the animated rotation rather than replacing it. Yaw and pitch are subtracted.
    bone.setRotY(bone.getRotY() - (float) Math.toRadians(yaw * strength));
    bone.setRotX(bone.getRotX() - (float) Math.toRadians(pitch * strength));
    // Tilt rolls the bone in proportion to yaw. For example, tilt 0.1 at yaw 30 gives a -3 degree
    // roll.
    if (tilt != 0) bone.setRotZ(bone.getRotZ() + (float) Math.toRadians(-tilt * yaw * strength));
    bone.resetStateChanges();
  }
}
