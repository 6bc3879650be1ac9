package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The in-flight body tilt: one whole-model rotation, on the root bone, driven
 * by pitch and by how hard the turn is, eased toward its target once per tick.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionFlightPose {

    /** Pitch offset while flying, degrees, before the climb angle is taken off. */
    private static final float BASE_PITCH = 90f;
    /**
     * Pitch is clamped to ±45, so the offset runs from 45 to 135 degrees at full commit.
     */
    private static final float MAX_CLIMB = 45f;
    /**
     * Bank opposes the turn direction, 3.5° per degree of turn rate, capped at ±40. A turn rate of
     * 10 gives -35.
     */
    private static final float BANK_PER_DEGREE = 3.5f;
    private static final float MAX_BANK = 40f;
    /** The flight speed at which the full tilt is committed. */
    private static final double FULL_SPEED = 0.45;
    /** Settle rate per tick. */
    private static final float EASE = 0.12f;

    private static final Map<CompanionEntity, float[]> STATE = new WeakHashMap<>();
    private static final Map<CompanionEntity, Float> APPLIED = new WeakHashMap<>();

    /** The pitch offset last applied to this companion; zero when none was. */
    public static float appliedPitch(CompanionEntity entity) {
        Float p = APPLIED.get(entity);
        return p == null ? 0f : p;
    }

    private CompanionFlightPose() {}

    public static void apply(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        // Slots: 0 eased pitch, 1 eased bank, 2 last yaw, 3 last eased tick. Slot 3 starts at -1
        // so the first call eases.
        float[] state = STATE.computeIfAbsent(entity, e -> new float[]{0f, 0f, e.getYRot(), -1});
        boolean flying = entity.getFlightMode() == CompanionEntity.FLIGHT_FLY;
        float dPitch = 0f;
        float dBank = 0f;
        if (flying) {
            // The tilt eases in with speed rather than toggling: a hover or
            // a slow approach stays level.
            float commit = (float) Math.min(1.0, entity.flightSpeed() / FULL_SPEED);
            dPitch = (BASE_PITCH - Mth.clamp(entity.getXRot(), -MAX_CLIMB, MAX_CLIMB)) * commit;
            dBank = Mth.clamp(-entity.flightTurnRate() * BANK_PER_DEGREE, -MAX_BANK, MAX_BANK) * commit;
        }
        state[2] = entity.getYRot();

        // Ease only once per tick, however many frames render it.
        if (state[3] != entity.tickCount) {
            state[3] = entity.tickCount;
            // Each tick closes 12% of the remaining gap, so a 90° target reaches 10.8 after the
            // first tick.
            state[0] += (dPitch - state[0]) * EASE;
            state[1] += (dBank  - state[1]) * EASE;
        }
        // Covers both the grounded case and the settle back to level.
        if (Math.abs(state[0]) < 0.05f && Math.abs(state[1]) < 0.05f) {
            // A zero offset is recorded even when the root bone is missing.
            APPLIED.put(entity, 0f);
            return;
        }

        GeoBone root = model.getAnimationProcessor().getBone("femaleroot");
        if (root == null) return;

        // Added on top of the clip's rotation: pitch about X, bank about Z.
        root.setRotX(root.getRotX() - state[0] * Mth.DEG_TO_RAD);
        root.setRotZ(root.getRotZ() + state[1] * Mth.DEG_TO_RAD);
        // Clears the change flags after editing the bone.
        root.resetStateChanges();
        APPLIED.put(entity, state[0]);
    }
}
