package com.lanvetix.wanderers.client.render;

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
 * Has the arm on your side reach out to take your hand. The reach is eased in and out
 * rather than played as a body-wide keyframe, and it is <em>aimed</em> like
 * {@link CompanionArm}, so it reaches toward your hand however you turn.
 *
 * <p>Which arm she uses stays put while you are near straight ahead of her; she only
 * changes arm when you clearly cross over to her other side.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionHandHold {

    /**
     * Upper bound, in radians, on each aimed arm angle, so a holder far above or beside her can't
     * bend the arm past about 80 degrees.
     */
    private static final float MAX_REACH = (float) Math.toRadians(80.0);
    /** How far to one side you must be before she switches arms, so she doesn't
     *  flip from side to side while you are near straight ahead of her. */
    private static final double SIDE_DEADZONE = 0.12;
    /** The reach steps up over a few frames rather than snapping, so the arm doesn't jump
     *  when the hold starts. */
    private static final float RAISE_PER_FRAME = 0.06f;

    // Where she aims for your hand, relative to your position and facing.
    private static final double HIS_HAND_FRAC = 0.46;   // hand height, of your eye height
    private static final double HIS_HAND_LATERAL = 0.34; // out to the side she is on
    private static final double HIS_HAND_FORWARD = 0.10;  // a little ahead of you

    /** Eased open/closed, so the arm fades in and out. */
    private static final Map<CompanionEntity, Float> RAISED = new WeakHashMap<>();

    private CompanionHandHold() {}

    public static void apply(CompanionEntity companion, GeoModel<CompanionEntity> model) {
        Player holder = companion.isHoldingHands() ? companion.getHandHolder() : null;
        float raised = RAISED.getOrDefault(companion, 0f);
        // Steps 0.06 a frame, so a full raise takes about 17 frames (1 / 0.06) and lowering from 1
        // takes as many.
        raised = Mth.clamp(raised + (holder != null ? RAISE_PER_FRAME : -RAISE_PER_FRAME), 0f, 1f);
        // Fully lowered: drop her entry so the map only holds companions whose arm is still partly
        // raised, and leave the bone to its animation.
        if (raised <= 0f) {
            RAISED.remove(companion);
            return;
        }
        RAISED.put(companion, raised);

        // Start from the last aimed angles, so the lowering branch still has a target to ease back
        // from after the holder is gone.
        float targX = lastTargX.getOrDefault(companion, 0f);
        float targZ = lastTargZ.getOrDefault(companion, 0f);

        boolean rightArm;
        if (holder != null) {
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            float herYaw = Mth.rotLerp(partial, companion.yBodyRotO, companion.yBodyRot);
            double hr = Math.toRadians(herYaw);
            Vec3 herFwd = new Vec3(-Math.sin(hr), 0, Math.cos(hr));
            // Unit vector to her right for a body yaw in degrees; at yaw 0 forward is +Z and right
            // is -X.
            Vec3 herRight = new Vec3(-Math.cos(hr), 0, -Math.sin(hr));

            // Which side to use, with a deadzone: once an arm is chosen, you have to
            // move clearly to her other side before she switches arms.
            Vec3 herPos = companion.getPosition(partial);
            Vec3 hisPos = holder.getPosition(partial);
            Vec3 toHim = hisPos.subtract(herPos);
            double horiz = Math.sqrt(toHim.x * toHim.x + toHim.z * toHim.z);
            // Cosine of the angle between her right and the direction to the holder, in -1..1;
            // taken as 0 when he is almost straight above or below her, to avoid dividing by a
            // near-zero length.
            double sideAmt = horiz > 1e-4
                    ? (toHim.x / horiz) * herRight.x + (toHim.z / horiz) * herRight.z : 0;
            // On the first frame there is no previous arm, so the plain sign of sideAmt picks one,
            // with 0 counting as right.
            boolean prev = lastRightArm.getOrDefault(companion, sideAmt >= 0);
            // Only beyond plus or minus 0.12 does the arm change; a holder at sideAmt 0.05 keeps
            // whichever arm she last used.
            rightArm = sideAmt > SIDE_DEADZONE ? true
                    : sideAmt < -SIDE_DEADZONE ? false
                    : prev;   // inside the deadzone → keep her current arm, no flip-flopping
            lastRightArm.put(companion, rightArm);

            // Where your hand is: out to the side she is on, a little ahead of you,
            // at about half your eye height.
            float hisYaw = Mth.rotLerp(partial, holder.yBodyRotO, holder.yBodyRot);
            double pr = Math.toRadians(hisYaw);
            Vec3 hisFwd = new Vec3(-Math.sin(pr), 0, Math.cos(pr));
            Vec3 hisRight = new Vec3(-Math.cos(pr), 0, -Math.sin(pr));
            // handSideSign is +1 when she is on your right, -1 when on your left.
            double handSideSign = Math.signum(toHim.scale(-1).x * hisRight.x
                    + toHim.scale(-1).z * hisRight.z);
            // Signum gives 0 when she is exactly ahead of or behind him; treat that as his right
            // so his hand still sits off to one side.
            if (handSideSign == 0) handSideSign = 1;
            Vec3 hisHand = hisPos
                    .add(hisRight.scale(handSideSign * HIS_HAND_LATERAL))
                    .add(hisFwd.scale(HIS_HAND_FORWARD))
                    .add(0, holder.getEyeHeight() * HIS_HAND_FRAC, 0);

            // Aim the arm from her shoulder at your hand.
            Vec3 herShoulder = CompanionArm.shoulder(companion, CompanionArm.bone(model, rightArm), herRight, rightArm, partial);
            Vec3 dir = hisHand.subtract(herShoulder);
            double s = dir.x * herRight.x + dir.z * herRight.z;
            double f = dir.x * herFwd.x + dir.z * herFwd.z;
            // Floored at 0.05 so a target at or above shoulder height still yields a finite angle,
            // up to about 90 degrees before the clamp, instead of flipping when the vertical drop
            // goes to zero or below.
            double downMag = Math.max(0.05, -dir.y);

            // Forward component becomes rotation about X, sideways component rotation about Z,
            // each measured from straight down.
            targX = Mth.clamp((float) Math.atan2(f, downMag), -MAX_REACH, MAX_REACH);
            targZ = Mth.clamp((float) Math.atan2(s, downMag), -MAX_REACH, MAX_REACH);
            lastTargX.put(companion, targX);
            lastTargZ.put(companion, targZ);
        } else {
            // Lowering, not aiming: keep easing toward the last arm and angle rather than
            // re-deciding either while the reach lowers to rest.
            rightArm = lastRightArm.getOrDefault(companion, true);
        }

        GeoBone arm = CompanionArm.bone(model, rightArm);
        // A model without this arm bone gets no pose, although the eased raise value is still
        // kept.
        if (arm == null) return;
        BoneSnapshot rest = arm.getInitialSnapshot();
        if (rest != null) {
            // Blends from the animated rotation toward rest plus target by the raise fraction, so
            // at 0.5 the arm sits halfway between its animation and the aimed pose.
            arm.setRotX(Mth.lerp(raised, arm.getRotX(), rest.getRotX() + targX));
            arm.setRotZ(Mth.lerp(raised, arm.getRotZ(), rest.getRotZ() + targZ));
        } else {
            arm.setRotX(arm.getRotX() + targX * raised);
            arm.setRotZ(arm.getRotZ() + targZ * raised);
        }
        // Clears the bone's change flags after the manual rotation.
        arm.resetStateChanges();
    }

    private static final Map<CompanionEntity, Boolean> lastRightArm = new WeakHashMap<>();
    private static final Map<CompanionEntity, Float> lastTargX = new WeakHashMap<>();
    private static final Map<CompanionEntity, Float> lastTargZ = new WeakHashMap<>();
}
