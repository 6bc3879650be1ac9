package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.ReplayCompat;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.state.BoneSnapshot;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Lifts and aims the companion's arm toward the local player while she is pointing, holding it
 * raised while she keeps pointing and easing it back down once she stops. A small sway keeps a
 * held point from looking frozen.
 *
 * <p><b>Raising</b> is a 0..1 value stepped up or down each frame depending on whether she is
 * pointing; it blends the aimed pose over whatever pose the bone already has.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionPoint {

    /** Max arm pitch/abduction, radians. */
    private static final float MAX_POINT = (float) Math.toRadians(105);

    /** Per-frame raise/lower step (so a full raise or lowering takes ~11 frames). */
    private static final float RAISE_PER_FRAME = 0.09f;

    /** Hold-still sway amplitude, radians. */
    private static final float SHAKE_AMP = (float) Math.toRadians(2.2f);

    private static final float SHAKE_SPEED = 0.55f;

    /** Fraction of eye height to aim at, so a point at the player reads as the chest/face rather than their feet. */
    private static final double HIS_CHEST_FRAC = 0.9;

    /**
     * Weak keys let unloaded companions drop out; a missing entry means the arm is fully lowered.
     */
    private static final Map<CompanionEntity, Float> RAISED = new WeakHashMap<>();
    private static final Map<CompanionEntity, Float> lastTargX = new WeakHashMap<>();
    private static final Map<CompanionEntity, Float> lastTargZ = new WeakHashMap<>();

    private CompanionPoint() {}

    /** Raise/aim the companion's arm toward the local player while she is pointing. */
    public static void apply(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        Player target = entity.isPointing() ? ReplayCompat.self() : null;

        float raised = RAISED.getOrDefault(entity, 0f);
        // Steps once per frame, not per tick: from 0 it takes 12 frames to clamp at 1 (11 × 0.09 =
        // 0.99).
        raised = Mth.clamp(raised + (target != null ? RAISE_PER_FRAME : -RAISE_PER_FRAME), 0f, 1f);
        // Once fully lowered, the entry is dropped and the bone keeps its animated pose untouched.
        if (raised <= 0f) {
            RAISED.remove(entity);
            return;
        }
        RAISED.put(entity, raised);

        // Last aimed angles, kept so the arm lowers from where it pointed.
        float targX = lastTargX.getOrDefault(entity, 0f); // pitch
        float targZ = lastTargZ.getOrDefault(entity, 0f); // abduction

        if (target != null) {
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            // Use her body yaw, not her head's.
            float herYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
            double hr = Math.toRadians(herYaw);
            Vec3 herFwd = new Vec3(-Math.sin(hr), 0, Math.cos(hr));
            // Perpendicular to herFwd in the horizontal plane: their dot product is sin·cos −
            // cos·sin = 0.
            Vec3 herRight = new Vec3(-Math.cos(hr), 0, -Math.sin(hr));

            Vec3 herShoulder = CompanionArm.shoulder(entity, CompanionArm.bone(model, true), herRight, true, partial);
            Vec3 aim = target.getPosition(partial).add(0, target.getEyeHeight() * HIS_CHEST_FRAC, 0);
            Vec3 dir = aim.subtract(herShoulder);

            double s = dir.x * herRight.x + dir.z * herRight.z;        // sideways, to her right
            double f = dir.x * herFwd.x + dir.z * herFwd.z;            // forward
            // The floor keeps atan2's second argument positive, so a target at or above shoulder
            // height gives an angle near ±90° instead of flipping past it.
            double downMag = Math.max(0.05, -dir.y);

            // Example: 1 block forward and 1 block down gives atan2(1, 1) = 45° of pitch.
            targX = Mth.clamp((float) Math.atan2(f, downMag), -MAX_POINT, MAX_POINT);
            targZ = Mth.clamp((float) Math.atan2(s, downMag), -MAX_POINT, MAX_POINT);

            // Hold-still wobble: a sine on one axis and a faster cosine on the other, so the two
            // axes never wobble in lockstep.
            float t = (entity.tickCount + partial) * SHAKE_SPEED;
            targX += Mth.sin(t) * SHAKE_AMP;
            targZ += Mth.cos(t * 1.3f) * SHAKE_AMP;

            // Stored with the sway included, so lowering starts from the last drawn angle.
            lastTargX.put(entity, targX);
            lastTargZ.put(entity, targZ);
        }

        GeoBone arm = CompanionArm.bone(model, true);
        if (arm == null) return;

        BoneSnapshot rest = arm.getInitialSnapshot();
        if (rest != null) {
            // Blends from the current animated rotation toward rest plus aim; at raised = 1 the
            // aim replaces the animation on X and Z.
            arm.setRotX(Mth.lerp(raised, arm.getRotX(), rest.getRotX() + targX));
            arm.setRotZ(Mth.lerp(raised, arm.getRotZ(), rest.getRotZ() + targZ));
        } else {
            // Without a rest snapshot, the aim is added on top of the current rotation instead.
            arm.setRotX(arm.getRotX() + targX * raised);
            arm.setRotZ(arm.getRotZ() + targZ * raised);
        }

        arm.resetStateChanges();
    }
}
