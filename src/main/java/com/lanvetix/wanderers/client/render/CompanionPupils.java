/*
 * Moves and squashes a companion's pupil bones so her eyes follow a watched entity, the camera
 * while she is filmed, or her own neck turn. apply computes a target offset for each pupil once
 * per entity tick and keeps it per entity in STATES. On every frame it blends the previous and
 * current samples by partial tick and writes them onto the GeckoLib bones. parabola maps a clamped
 * gaze angle to a pupil offset inside each eye's limits, and lensFromHead gives the camera's
 * direction in the head bone's own frame. applyBoneScale separately multiplies rig-defined scales
 * onto bones.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.client.CompanionInventoryScreen;
import com.lanvetix.wanderers.client.ReplayCompat;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.physics.CompanionRig;
import com.lanvetix.wanderers.client.physics.CompanionRigs;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

@OnlyIn(Dist.CLIENT)
public final class CompanionPupils {

    private CompanionPupils() {}
    /**
     * Weak keys let an entity's state be dropped once the entity itself is no longer referenced
     * elsewhere.
     */
    private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();
    private static final String HEAD_BONE = "YsmHead";
    private static final float LENS_GAIN = 2.5f;
    private static final float SIDE_FROM = 25.0f;
    private static final float SIDE_FULL = 50.0f;

    /**
     * When set, its first two values replace the computed yaw and pitch and the side-look input,
     * and force full focus weight; it is read once per tick into a local, so one tick sees one
     * array.
     */
    public static volatile float[] debugGaze;

    private static final class State {
        /**
         * Starts at MIN_VALUE so the first apply call for an entity always computes a sample.
         */
        int tick = Integer.MIN_VALUE;
        float weight;
        final Map<String, float[]> aim = new HashMap<>();
        /**
         * prev holds the last tick's sample and cur this tick's, each {x, y, z} per pupil key; aim
         * holds the last {x, y} taken while a target existed.
         */
        final Map<String, float[]> prev = new HashMap<>();
        final Map<String, float[]> cur = new HashMap<>();
    }

    public static void apply(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        CompanionRig.Face face = CompanionRigs.forModel(model.getModelResource(entity, null)).face();
        Map<String, float[]> eyes = face.pupils();
        if (eyes.isEmpty()) return;
        State s = STATES.computeIfAbsent(entity, e -> new State());

        // Gaze is computed once per entity tick; frames between ticks only interpolate the stored
        // samples.
        if (s.tick != entity.tickCount) {
            s.tick = entity.tickCount;
            double neckYaw   = Mth.clamp(-Mth.wrapDegrees(entity.yHeadRot - entity.yBodyRot), -SIDE_FULL, SIDE_FULL);
            double neckPitch = -entity.getXRot();
            LivingEntity watch = Minecraft.getInstance().screen instanceof CompanionInventoryScreen
                    ? null : entity.getLookFocus();
            Vec3 watchPt = CinemaPlayer.filming(entity) ? Minecraft.getInstance().gameRenderer.getMainCamera().getPosition() : null;

            float freedom = RaidenKit.headFreedom(entity);
            // A restricted head drops the watched entity and shrinks the neck angles: freedom 0.5
            // turns a 40 degree neck yaw into 20.
            if (freedom < 1f) {
                watch = null;
                neckYaw *= freedom;
                neckPitch *= freedom;
            }

            var articulated = CompanionLook.drawnHead(entity);
            float[] watchInHead = null;
            // Looking into the lens works in the head bone's own frame, so the head angles are
            // zeroed and watchInHead later overrides yaw and pitch.
            if (RaidenKit.isWatchingLens(entity) || entity.isEuthymiaFigure() && CinemaPlayer.filming(entity)) {
                watchPt = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
                articulated = new float[]{0f, 0f};
                watchInHead = lensFromHead(model, watchPt);
            }
            if (articulated == null && (face.pupilsFocusRange() > 0 || watchPt != null)) {
                articulated = new float[]{Mth.wrapDegrees(entity.yHeadRot - entity.yBodyRot), entity.getXRot()};
            }

            float weight = 1f;
            if (face.pupilsFocusRange() > 0) {
                boolean focused = watchPt != null
                        || (watch instanceof Player && watch.distanceTo(entity) <= face.pupilsFocusRange());
                // weight eases a quarter of the way toward 1 or 0 each tick: starting from 0 while
                // focused it reads 0.25, then 0.4375, then about 0.58.
                s.weight += ((focused ? 1f : 0f) - s.weight) * 0.25f;
                weight = s.weight;
                if (!focused) watch = null;
            }
            double yaw = neckYaw, pitch = neckPitch;
            if ((watch != null || watchPt != null) && articulated != null) {
                double eyeHeight = CompanionLook.eyeHeight(entity, model);
                Vec3 origin = eyeHeight < 0
                        ? entity.getEyePosition()
                        : new Vec3(entity.getX(), entity.getY() + eyeHeight, entity.getZ());
                Vec3 toWatch = watchPt != null
                        ? watchPt
                        : watch.getEyePosition();

                toWatch = new Vec3(toWatch.x - origin.x, toWatch.y - origin.y, toWatch.z - origin.z);
                // atan2(z, x) minus 90 degrees gives Minecraft's facing yaw; the result is taken
                // relative to body yaw plus drawn head yaw and clamped to the 50 degree eye range.
                double targetYaw   = Mth.atan2(toWatch.z, toWatch.x) * Mth.RAD_TO_DEG - 90.0;
                double targetPitch = -(Mth.atan2(toWatch.y, Math.sqrt(toWatch.x * toWatch.x + toWatch.z * toWatch.z)) * Mth.RAD_TO_DEG);
                yaw   = Mth.clamp(-Mth.wrapDegrees(targetYaw - (entity.yBodyRot + articulated[0])), -SIDE_FULL, SIDE_FULL);
                pitch = -(targetPitch - articulated[1]);
                // Every tenth tick, when there is both a camera point and a watched entity, this
                // logs how far the eyes turn toward the lens compared with the player.
                if (watchPt != null && watch != null && entity.tickCount % 10 == 0) {
                    Vec3 him = watch.getEyePosition();
                    double heToLens = Mth.atan2(him.z - origin.z, him.x - origin.x) * Mth.RAD_TO_DEG - 90.0;
                    double eyesToHim = Mth.clamp(-Mth.wrapDegrees(heToLens - (entity.yBodyRot + articulated[0])), -SIDE_FULL, SIDE_FULL);
                    DevHooks.client.note(String.format(java.util.Locale.ROOT,
                            "pupils: eye turn %.1f deg toward the lens (%.1f toward the player); head yaw %.1f pitch %.1f",
                            yaw, eyesToHim, articulated[0], articulated[1]));
                }
            }

            if (watchInHead != null) {
                // Lens angles are amplified: 10 degrees left becomes a 25 degree eye yaw, and 10
                // degrees up becomes 45 degrees of pitch.
                yaw   = Mth.clamp(watchInHead[0] * LENS_GAIN, -SIDE_FULL, SIDE_FULL);
                pitch = Mth.clamp(watchInHead[1] * LENS_GAIN * 1.8f, -90f, 90f);
                DevHooks.client.note(String.format(java.util.Locale.ROOT,
                        "pupils: lens %.1f left, %.1f up of her drawn head",
                        watchInHead[0], watchInHead[1]));
            }

            // lensSide drives the side-look pose below; it is nonzero only for a head-frame lens
            // angle, a camera point, or when the watched entity is ReplayCompat.self().
            double lensSide = watchInHead != null ? watchInHead[0] : (watchPt != null || watch == ReplayCompat.self() ? yaw : 0);
            float[] dbg = debugGaze;
            if (dbg != null) {
                lensSide = dbg[0];
                yaw = dbg[0];
                pitch = dbg[1];
                weight = 1f;
                s.weight = 1f;
            }

            for (var eye : eyes.entrySet()) {
                float[] L = eye.getValue();
                // After negation the curve passes through (-50, L[0]), (0, 0) and (50, -L[1]);
                // with L[0]=1 and L[1]=3 a yaw of 25 gives x = -1.25, and the clamp keeps x within
                // [-L[1], L[0]].
                float x = (float) -parabola(-SIDE_FULL, -L[0], 0, 0, SIDE_FULL, L[1], yaw);
                float y = (float)  parabola(-90f, -L[3], 0, 0, 90f, L[2], pitch);
                x = Math.max(Math.min(L[0], x), -L[1]);
                y = Math.max(Math.min(L[2], y), -L[3]);
                // With a focus range, the last aimed offset is held while no target exists and is
                // scaled by weight, so it fades back to centre as weight decays.
                if (face.pupilsFocusRange() > 0) {
                    if (watch != null || watchPt != null || dbg != null) {
                        s.aim.put(eye.getKey(), new float[]{x, y});
                    }
                    float[] held = s.aim.getOrDefault(eye.getKey(), new float[]{0, 0});
                    x = held[0] * weight;
                    y = held[1] * weight;
                }

                float zOffset = 0f;
                float[] side = face.pupilsSide().get(eye.getKey());
                if (side != null) {
                    double toward = side[0] > 0 ? -lensSide : lensSide;
                    // The side pose begins at 25 degrees toward the eye's side and is full at 50,
                    // eased by smoothstep: 37.5 gives k 0.5 and 45 gives 0.896.
                    float k = Mth.clamp((float) (toward - SIDE_FROM) / (SIDE_FULL - SIDE_FROM), 0f, 1f);
                    k *= k * (3f - 2f * k);
                    float gate = face.pupilsFocusRange() > 0 ? weight : 1f;
                    x = Mth.lerp(k, x, side[0] * gate);
                    y = Mth.lerp(k, y, side[1] * gate);
                    zOffset = side[2] * gate * k;
                }

                float[] curSample = s.cur.get(eye.getKey());
                // On an eye's first sample prev equals cur, so the first frame does not slide in
                // from zero.
                s.prev.put(eye.getKey(), curSample != null ? curSample : new float[]{x, y, zOffset});
                s.cur.put(eye.getKey(), new float[]{x, y, zOffset});
            }
        }

        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float[] scale = face.pupilScale();
        // Offsets are added to the bones' current values, so they sit on top of whatever pose the
        // bones already hold; only bones whose lowercased name is a key in cur are touched.
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            String name = bone.getName().toLowerCase(java.util.Locale.ROOT);
            float[] cur = s.cur.get(name);
            if (cur == null) continue;
            float[] old = s.prev.getOrDefault(name, cur);
            float x = Mth.lerp(pt, old[0], cur[0]);
            float y = Mth.lerp(pt, old[1], cur[1]);
            bone.setPosX(bone.getPosX() - x);
            bone.setPosY(bone.getPosY() + y);
            bone.setPosZ(bone.getPosZ() + Mth.lerp(pt, old[2], cur[2]));

            float[] squash = face.pupilsSquash().get(name);
            float[] corner = face.pupils().get(name);
            if (squash != null && corner != null) {
                // Squash grows with how far the pupil sits toward the limit on its side: with
                // corner[0]=2, x=1 and squash[0]=0.8 the X scale becomes 0.9, and a zero limit
                // gives no squash.
                float fx = x >= 0 ? (corner[0] > 0 ? Math.min(1f, x / corner[0]) : 0f)
                                  : (corner[1] > 0 ? Math.min(1f, -x / corner[1]) : 0f);
                float fy = y >= 0 ? (corner[2] > 0 ? Math.min(1f, y / corner[2]) : 0f)
                                  : (corner[3] > 0 ? Math.min(1f, -y / corner[3]) : 0f);
                bone.setScaleX(bone.getScaleX() * Mth.lerp(fx, 1f, x >= 0 ? squash[0] : squash[1]));
                bone.setScaleY(bone.getScaleY() * Mth.lerp(fy, 1f, y >= 0 ? squash[2] : squash[3]));
            }
            if (scale != null) {
                bone.setScaleX(bone.getScaleX() * scale[0]);
                bone.setScaleY(bone.getScaleY() * scale[1]);
            }
            bone.resetStateChanges();
        }
    }

    /**
     * Multiplies each bone named in the rig's scale table by its three factors; a rig without
     * entries returns at once.
     */
    public static void applyBoneScale(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        CompanionRig rig = CompanionRigs.forModel(model.getModelResource(entity, null));
        if (rig.boneScale().isEmpty()) return;
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            float[] s = rig.scaleOf(bone.getName().toLowerCase(java.util.Locale.ROOT));
            if (s == null) continue;
            bone.setScaleX(bone.getScaleX() * s[0]);
            bone.setScaleY(bone.getScaleY() * s[1]);
            bone.setScaleZ(bone.getScaleZ() * s[2]);
            bone.resetStateChanges();
        }
    }

    /**
     * Returns the lens direction in the head bone's frame as {yaw, pitch} in degrees, with yaw
     * positive when the lens lies on the bone's negative X side; it returns null when the bone is
     * absent or not tracking matrices, which leaves the angle-based gaze in place.
     */
    private static float[] lensFromHead(GeoModel<CompanionEntity> model, Vec3 lens) {
        GeoBone head = model.getAnimationProcessor().getBone(HEAD_BONE);
        if (head == null) return null;
        boolean tracking = head.isTrackingMatrices();
        Matrix4f world = head.getWorldSpaceMatrix();
        if (!tracking) return null;
        Vector4f origin = world.transform(new Vector4f(0, 0, 0, 1));
        Vector3f toLens = new Vector3f((float) lens.x - origin.x, (float) lens.y - origin.y, (float) lens.z - origin.z);
        // The inverse world matrix turns the world-space offset into the head's local axes;
        // transformDirection ignores translation.
        new Matrix4f(world).invert().transformDirection(toLens);
        double flat = Math.sqrt(toLens.x * toLens.x + toLens.z * toLens.z);
        return new float[]{
                (float) (Mth.atan2(-toLens.x, toLens.z) * Mth.RAD_TO_DEG),
                (float) (Mth.atan2(toLens.y, flat) * Mth.RAD_TO_DEG)
        };
    }

    /**
     * Fits the quadratic through three points and evaluates it at x; the three x values must
     * differ or denom is zero. The callers pass -50/0/50 and -90/0/90 with a zero middle value, so
     * c is zero and the curve meets the origin.
     */
    static double parabola(double x1, double y1, double x2, double y2, double x3, double y3, double x) {
        double denom = (x1 - x2) * (x1 - x3) * (x2 - x3);
        double a = (x3 * (y2 - y1) + x2 * (y1 - y3) + x1 * (y3 - y2)) / denom;
        double b = (x3 * x3 * (y1 - y2) + x2 * x2 * (y3 - y1) + x1 * x1 * (y2 - y3)) / denom;
        double c = (x2 * x3 * (x2 - x3) * y1 + x3 * x1 * (x3 - x1) * y2 + x1 * x2 * (x1 - x2) * y3) / denom;
        return a * x * x + b * x + c;
    }

}
