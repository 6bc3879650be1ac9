package com.lanvetix.wanderers.client.physics;

import com.lanvetix.wanderers.client.CompanionInventoryScreen;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.Animation;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.BoneAnimation;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.Keyframe;
import com.lanvetix.wanderers.lib.geckolib.animation.keyframe.KeyframeStack;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MathValue;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Runtime spring physics for companion models: breast bounce, hair/cloth chains
 * found by bone-name keywords, and the rig's swing layer. Spring offsets are added
 * on top of the animated pose each frame.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionPhysics {

    /** Bone-name keywords that mark a spring chain bone. */
    private static final String[] CHAIN_KEYWORDS = {
            "hair", "ribbon", "lenght", "length", "braid", "skirt", "tail", "scarf", "cape", "pony"
    };

    /** Pitch clamp in degrees for the idle/lookup/lookdown pose blend. */
    private static final float MAX_PITCH = 40.0f;

    /** Per-entity spring state. */
    private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();

    /** Per-model hair pose rotations, keyed by model resource. */
    private static final Map<String, HairBase> POSE_CACHE = new HashMap<>();

    /** Shared zero for bones absent from a track. */
    private static final float[] ZERO3 = {0f, 0f, 0f};

    private CompanionPhysics() {
    }

    private static final class State {
        // Breast springs: position, velocity and previous input per axis.
        float bVertPos;
        float bVertVel;
        float bVertPrevIn;
        float bHorizPos;
        float bHorizVel;
        float bHorizPrevIn;
        float bYawPos;
        float bYawVel;
        float bYawPrevIn;
        boolean prevCrouching;
        /** Per-bone spring state: {rxPos, rxVel, rzPos, rzVel}. */
        final Map<String, float[]> hair = new HashMap<>();
        /** Anti-clipping spring (engages when the face looks up). */
        float antiClipPos;
        float antiClipVel;
        /** Previous body yaw, head yaw and age; NaN until the first pass. */
        float prevYRot = Float.NaN;
        float prevHeadYRot = Float.NaN;
        float prevAge = Float.NaN;
    }

    public static void apply(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        // Returning here leaves the previous age and yaw snapshot stale. After the screen closes,
        // the dt cap and the 45-degree yaw filter absorb the gap.
        if (Minecraft.getInstance().screen instanceof CompanionInventoryScreen) {
            // Skip physics while the companion inventory screen is open.
            return;
        }
        com.lanvetix.wanderers.client.physics.CompanionRig rig =
                com.lanvetix.wanderers.client.physics.CompanionRigs.forModel(
                        model.getModelResource(entity, null));
        GeoBone breastL = null;
        GeoBone breastR = null;
        List<GeoBone> hairBones = new ArrayList<>();
        // The rig's swing layer claims matching bones before the keyword scan.
        List<GeoBone> swingBones = new ArrayList<>();
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            String name = bone.getName().toLowerCase(Locale.ROOT);
            // Swing bones are claimed first, so a bone lands in at most one list.
            if (rig.swing().drives(name)) {
                swingBones.add(bone);
                continue;
            }
            if (name.contains("boob") || name.contains("breast")) {
                if (rig.breasts()) {
                    // Breast bones without "left" or "right" in the name are ignored. If several
                    // match, the last one seen wins.
                    if (name.contains("left")) {
                        breastL = bone;
                    } else if (name.contains("right")) {
                        breastR = bone;
                    }
                }
            } else if (isChainBone(name) || rig.includesChain(name)) {
                if (!rig.excludesChain(name)) {
                    hairBones.add(bone);
                }
            }
        }
        boolean hasBreasts = breastL != null || breastR != null;
        // Returning before computeIfAbsent means models without springs never get a State.
        if (!hasBreasts && hairBones.isEmpty() && swingBones.isEmpty()) {
            return; // no springs for this model, and no swing layer claimed bones
        }

        // The WeakHashMap lets an entity's State go once nothing else references the entity.
        State s = STATES.computeIfAbsent(entity, e -> new State());
        Minecraft mc = Minecraft.getInstance();
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float ageInTicks = entity.tickCount + partialTick;
        // Previous values start as NaN. Stepping without seeding them would feed NaN deltas into
        // every spring.
        if (Float.isNaN(s.prevAge)) { // first pass: seed the prev-snapshot, no physics step
            s.prevAge = ageInTicks;
            s.prevYRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
            s.prevHeadYRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
            return;
        }
        // Ticks become seconds at 20 ticks per second, capped at 0.1 s (two ticks) so a long gap
        // cannot blow up the springs. For example, 1.5 ticks gives 0.075 s, and 5 ticks gives 0.25
        // s, capped to 0.1 s. If no time has passed, dt is 0.
        float dt = Math.min((ageInTicks - s.prevAge) / 20.0f, 0.1f);
        s.prevAge = ageInTicks;

        float vy = (float) entity.getDeltaMovement().y();
        float hSpeed = (float) entity.getDeltaMovement().horizontalDistance();

        // While flying, derive movement from the position delta instead of the velocity.
        if (entity.isFlying()) {
            // While flying, these are per-tick position deltas rather than velocity.
            vy = (float) (entity.getY() - entity.yo);
            hSpeed = (float) Math.sqrt((entity.getX() - entity.xo) * (entity.getX() - entity.xo)
                    + (entity.getZ() - entity.zo) * (entity.getZ() - entity.zo));
        }

        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float yawDelta = clampedDelta(bodyYaw, s.prevYRot);
        // Ignore implausibly large body-yaw jumps.
        if (Math.abs(yawDelta) > 45f) yawDelta = 0f;
        s.prevYRot = bodyYaw;
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float headYawDelta = clampedDelta(headYaw, s.prevHeadYRot);
        // Ignore implausibly large head-yaw jumps.
        if (Math.abs(headYawDelta) > 45f) headYawDelta = 0f;
        s.prevHeadYRot = headYaw;

        // Models with authored look poses handle pitch themselves; others use the anti-clip spring.
        HairBase hairBase = poseBaseFor(entity, model);
        Map<String, float[]> base = blendedBase(hairBase, entity);
        // Negative pitch means looking up. A pitch of -30 gives 30, capped at 40. Looking down
        // gives a negative target, which never passes the 2-degree gate below.
        float lookUpAmount = hairBase.present() ? 0f : Math.min(-entity.getXRot(), 40f);

        // Skipping the step when dt is 0 or negative avoids dividing by dt in the input
        // derivatives. The springs still get applied, holding their last offset.
        if (dt > 0f) {
            updateBreast(entity, s, dt, vy, hSpeed, yawDelta);
            updateHair(s, hairBones, dt, vy, hSpeed, headYawDelta, yawDelta, rig, lookUpAmount);
        }
        applyBreast(breastL, breastR, s);
        applyHair(hairBones, s, base);
        if (!swingBones.isEmpty()) { // drive the swing-claimed bones
            SwingPhysics.apply(entity, rig.swing(), swingBones,
                    model.getAnimationProcessor().getRegisteredBones(), partialTick);
        }
    }

    private static void updateBreast(CompanionEntity entity, State s, float dt,
                                     float vy, float hSpeed, float yawDelta) {
        // Reset the yaw spring on a large turn.
        if (Math.abs(yawDelta) >= 45f) {
            s.bYawVel = 0f;
            s.bYawPos = 0f;
        }
        // Crouch transitions kick the vertical spring.
        boolean crouching = entity.isCrouching();
        if (crouching && !s.prevCrouching) {
            // Entering a crouch kicks the vertical spring up by 50 and leaving it kicks it down by
            // 35, on top of the movement input.
            s.bVertVel += 50f;
        } else if (!crouching && s.prevCrouching) {
            s.bVertVel -= 35f;
        }
        s.prevCrouching = crouching;

        // Vertical — input derivative is (in − prevIn) / dt.
        float vertIn = Mth.clamp(vy * 40f, -40f, 40f);
        float vertXd = (vertIn - s.bVertPrevIn) / dt;
        s.bVertPrevIn = vertIn;
        float[] v = SecondOrderSpring.step(vertIn, vertXd, s.bVertPos, s.bVertVel, dt,
                3.0f, 0.30f, 0f);
        s.bVertPos = v[0];
        s.bVertVel = v[1];

        // Horizontal — driven by movement speed.
        float horizIn = Mth.clamp(hSpeed * 65f, 0f, 25f);
        float horizXd = (horizIn - s.bHorizPrevIn) / dt;
        s.bHorizPrevIn = horizIn;
        float[] h = SecondOrderSpring.step(horizIn, horizXd, s.bHorizPos, s.bHorizVel, dt,
                2.0f, 0.50f, 1.0f);
        s.bHorizPos = h[0];
        s.bHorizVel = h[1];

        // Yaw — body-turn swing.
        float yawIn = Mth.clamp(-yawDelta * 0.4f, -15f, 15f);
        float yawXd = (yawIn - s.bYawPrevIn) / dt;
        s.bYawPrevIn = yawIn;
        float[] y = SecondOrderSpring.step(yawIn, yawXd, s.bYawPos, s.bYawVel, dt,
                3.0f, 0.30f, 0f);
        s.bYawPos = y[0];
        s.bYawVel = y[1];
    }

    private static void applyBreast(GeoBone left, GeoBone right, State s) {
        if (left == null && right == null) {
            return;
        }
        // Spring angles are in degrees, bone rotations in radians.
        float xOff = (float) Math.toRadians(s.bVertPos + s.bHorizPos);
        float yOff = (float) Math.toRadians(s.bYawPos);
        // Vertical squash-stretch, capped.
        float squash = Mth.clamp((s.bVertPos + s.bHorizPos) * 0.003f, -0.08f, 0.12f);
        float sx = 1f - squash;
        float sy = 1f + squash * 1.5f;
        float sz = 1f - squash * 0.6f;
        applyRotScale(left, xOff, yOff, 0f, sx, sy, sz);
        applyRotScale(right, xOff, yOff, 0f, sx, sy, sz);
    }

    private static void updateHair(State s, List<GeoBone> hairBones, float dt, float vy,
                                   float hSpeed, float headYawDelta, float bodyYawDelta,
                                   com.lanvetix.wanderers.client.physics.CompanionRig rig,
                                   float lookUpAmount) {
        com.lanvetix.wanderers.client.physics.CompanionRig.ChainTuning t = rig.chainTuning();
        if (hairBones.isEmpty()) {
            return;
        }
        // Children cascade off their parent's spring output, so step shallowest first.
        java.util.Set<GeoBone> active = new java.util.HashSet<>(hairBones);
        // Sorting by chain depth makes each parent's spring state for this frame ready before its
        // children read it. The sort also reorders the caller's list, which applyHair then walks.
        hairBones.sort((a, b) -> Integer.compare(chainDepth(a, active), chainDepth(b, active)));

        // Anti-clipping spring, driven by how far the face looks up.
        float lookUpTarget = lookUpAmount;
        float[] ac = SecondOrderSpring.step(lookUpTarget, 0f, s.antiClipPos, s.antiClipVel, dt,
                2.0f, 0.60f, 0f);
        s.antiClipPos = ac[0];
        s.antiClipVel = ac[1];

        // Root pitch input from vertical and horizontal movement, scaled by the rig amplitude.
        float rootXIn = (Mth.clamp(-3f * vy * 20f, -10f, 150f)
                + Mth.clamp(hSpeed * 30f, 0f, 30f)) * t.amplitude();
        for (GeoBone bone : hairBones) {
            String key = bone.getName().toLowerCase(Locale.ROOT);
            float[] sp = s.hair.computeIfAbsent(key, k -> new float[4]);
            GeoBone parent = nearestChainAncestor(bone, active);
            float xIn;
            float xInVel;
            float zIn;
            float zInVel;
            if (parent == null) {
                xIn = rootXIn;
                xInVel = 0f;
                // Head-attached roots follow head yaw, others body yaw.
                boolean onHead = isHeadAttached(bone);
                float yawSource = onHead ? headYawDelta * t.headGain() : bodyYawDelta;
                // Yaw input is clamped to ±50 before the rig amplitude scales it.
                zIn = Mth.clamp(yawSource, -50f, 50f) * t.amplitude();
                zInVel = 0f;
            } else {
                // Cascade off the parent's spring output.
                float[] psp = s.hair.get(parent.getName().toLowerCase(Locale.ROOT));
                if (psp == null) {
                    psp = new float[4]; // no parent state: treat it as at rest
                }
                xIn = psp[0] * t.inherit();
                // Child input velocity is damped to 40% of the parent's spring velocity.
                xInVel = psp[1] * 0.4f;
                zIn = psp[2] * t.inherit();
                zInVel = psp[3] * 0.4f;
            }
            float[] rx = SecondOrderSpring.step(xIn, xInVel, sp[0], sp[1], dt,
                    t.frequency(), t.damping(), 0f);
            sp[0] = rx[0];
            sp[1] = rx[1];
            float[] rz = SecondOrderSpring.step(zIn, zInVel, sp[2], sp[3], dt,
                    t.frequency(), t.damping(), 0f);
            sp[2] = rz[0];
            sp[3] = rz[1];
            // Anti-clip floor; deeper bones are pushed further.
            if (t.antiClip() && s.antiClipPos > 2f) {
                // With antiClipPos 20 at depth 2, the push is 20 × 0.7 × 1.24 = 17.36 degrees. It
                // only raises sp[0] and leaves the velocity untouched.
                float push = s.antiClipPos * 0.7f * (1f + chainDepth(bone, active) * 0.12f);
                if (sp[0] < push) {
                    sp[0] = push;
                }
            }
            // Per-bone rotation limits from the rig.
            float[] lim = rig.chainLimits(key);
            if (lim != null) {
                // The limits are negated and swapped because applyHair negates the spring angle.
                // With lim[0] = -10 and lim[1] = 30, the spring window is [-30, 10]. lim must hold
                // at least six entries; indices 0, 1, 4 and 5 are read.
                bounce(sp, 0, -lim[1], -lim[0]); // rx window
                bounce(sp, 2, -lim[5], -lim[4]); // rz window
            }
        }
    }

    /** Keeps a spring within [low, high], reflecting and halving its velocity at the walls. */
    private static void bounce(float[] sp, int i, float low, float high) {
        if (sp[i] < low) {
            sp[i] = low;
            // Hitting a wall reverses the velocity and halves it. Both checks run, so if low >
            // high the value ends at high.
            sp[i + 1] = -sp[i + 1] / 2f;
        }
        if (sp[i] > high) {
            sp[i] = high;
            sp[i + 1] = -sp[i + 1] / 2f;
        }
    }

    private static void applyHair(List<GeoBone> hairBones, State s, Map<String, float[]> base) {
        for (GeoBone bone : hairBones) {
            String key = bone.getName().toLowerCase(Locale.ROOT);
            float[] sp = s.hair.get(key);
            float[] bp = base.get(key);
            // Spring angles are stored in degrees with the opposite sign to the bone rotation.
            float springX = sp != null ? -(float) Math.toRadians(sp[0]) : 0f;
            float springZ = sp != null ? -(float) Math.toRadians(sp[2]) : 0f;
            float baseX = bp != null ? bp[0] : 0f;
            float baseY = bp != null ? bp[1] : 0f;
            float baseZ = bp != null ? bp[2] : 0f;
            // Bones with neither spring state nor a base pose are left untouched.
            if (sp == null && bp == null) {
                continue;
            }
            applyRotScale(bone, baseX + springX, baseY, baseZ + springZ, 1f, 1f, 1f);
        }
    }

    private static final String[] POSE_PREFIXES = {"hair"};

    /** Per-bone hair rotations for idle, look-up and look-down, and whether a look pose exists. */
    private record HairBase(boolean present, Map<String, float[]> idle, Map<String, float[]> up,
            Map<String, float[]> down) {
    }

    private static HairBase poseBaseFor(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        // Poses are read once per model resource, using whichever entity arrives first. The result
        // is cached even when no pose animations exist.
        return POSE_CACHE.computeIfAbsent(model.getModelResource(entity, null).toString(), id -> {
            // Merge each track across the pose prefixes; missing tracks stay empty.
            Map<String, float[]> idle = new HashMap<>();
            Map<String, float[]> up = new HashMap<>();
            Map<String, float[]> down = new HashMap<>();
            boolean present = false;
            for (String prefix : POSE_PREFIXES) {
                Map<String, float[]> i = readPoseRotations(model, entity, prefix + "_idle");
                Map<String, float[]> u = readPoseRotations(model, entity, prefix + "_lookup");
                Map<String, float[]> d = readPoseRotations(model, entity, prefix + "_lookdown");
                if (i != null) idle.putAll(i);
                if (u != null) up.putAll(u);
                if (d != null) down.putAll(d);
                // Only a look-up or look-down track marks the pose as present. An idle track alone
                // still leaves the anti-clip spring in use.
                present |= (u != null || d != null);
            }
            return new HairBase(present, idle, up, down);
        });
    }

    private static Map<String, float[]> readPoseRotations(GeoModel<CompanionEntity> model,
                                                     CompanionEntity entity, String animName) {
        Animation anim = model.getAnimation(entity, animName);
        if (anim == null) {
            return null;
        }
        Map<String, float[]> out = new HashMap<>();
        for (BoneAnimation ba : anim.boneAnimations()) {
            KeyframeStack<Keyframe<MathValue>> rot = ba.rotationKeyFrames();
            out.put(ba.boneName().toLowerCase(Locale.ROOT), new float[]{
                    firstValue(rot.xKeyframes()), firstValue(rot.yKeyframes()), firstValue(rot.zKeyframes())});
        }
        return out;
    }

    private static float firstValue(List<Keyframe<MathValue>> frames) {
        // Only the first keyframe's start value is used. A missing or empty track reads as 0.
        return frames == null || frames.isEmpty() ? 0f : (float) frames.get(0).startValue().get();
    }

    /** Blends idle, look-up and look-down hair rotations per bone by the entity's pitch. */
    private static Map<String, float[]> blendedBase(HairBase pose, CompanionEntity entity) {
        if (!pose.present() && pose.idle().isEmpty()) {
            return Map.of(); // no hair poses for this model
        }
        Minecraft mc = Minecraft.getInstance();
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float pitch = Mth.clamp(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()),
                -MAX_PITCH, MAX_PITCH);
        // Only one of the two blends can be non-zero. A pitch of -20 gives blendUp 0.5, halfway
        // from idle to the look-up pose.
        float blendUp = Mth.clamp(-pitch / MAX_PITCH, 0f, 1f);
        float blendDown = Mth.clamp(pitch / MAX_PITCH, 0f, 1f);

        Set<String> bones = new HashSet<>();
        bones.addAll(pose.idle().keySet());
        bones.addAll(pose.up().keySet());
        bones.addAll(pose.down().keySet());
        Map<String, float[]> out = new HashMap<>(bones.size());
        for (String bone : bones) {
            // A bone missing from a track blends toward zero rotation, not toward its idle value.
            float[] idle = pose.idle().getOrDefault(bone, ZERO3);
            float[] up = pose.up().getOrDefault(bone, ZERO3);
            float[] down = pose.down().getOrDefault(bone, ZERO3);
            float[] v = new float[3];
            for (int i = 0; i < 3; i++) {
                v[i] = idle[i] + blendUp * (up[i] - idle[i]) + blendDown * (down[i] - idle[i]);
            }
            out.put(bone, v);
        }
        return out;
    }

    private static boolean isChainBone(String loweredName) {
        for (String keyword : CHAIN_KEYWORDS) {
            if (loweredName.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHeadAttached(GeoBone bone) {
        for (GeoBone p = bone.getParent(); p != null; p = p.getParent()) {
            if (p.getName().toLowerCase(Locale.ROOT).contains("head")) {
                return true;
            }
        }
        return false;
    }

    private static GeoBone nearestChainAncestor(GeoBone bone, Set<GeoBone> active) {
        for (GeoBone p = bone.getParent(); p != null; p = p.getParent()) {
            if (active.contains(p)) {
                return p;
            }
        }
        return null;
    }

    private static int chainDepth(GeoBone bone, Set<GeoBone> active) {
        int depth = 0;
        // Depth counts only chain bones among the ancestors; non-chain bones in between are
        // skipped.
        for (GeoBone p = nearestChainAncestor(bone, active); p != null; p = nearestChainAncestor(p, active)) {
            depth++;
        }
        return depth;
    }

    /** Adds a rotation offset and multiplies the scale of the bone's current pose. */
    static void applyRotScale(GeoBone bone, float xOff, float yOff, float zOff,
                              float sx, float sy, float sz) {
        if (bone == null) {
            return;
        }
        // Offsets are added to the pose already on the bone, so this must run once per frame after
        // animation.
        bone.setRotX(bone.getRotX() + xOff);
        bone.setRotY(bone.getRotY() + yOff);
        bone.setRotZ(bone.getRotZ() + zOff);
        bone.setScaleX(bone.getScaleX() * sx);
        bone.setScaleY(bone.getScaleY() * sy);
        bone.setScaleZ(bone.getScaleZ() * sz);
        bone.resetStateChanges();
    }

    private static float clampedDelta(float cur, float prev) {
        float d = cur - prev;
        // This wraps the difference into [-180, 180]. For example, 170 minus -170 is 340, which
        // wraps to -20.
        while (d > 180f) {
            d -= 360f;
        }
        while (d < -180f) {
            d += 360f;
        }
        return d;
    }

}
