package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

/**
 * The ring of her open eye: the {@code ring} bone shows only while the eye is open (the synced
 * ring-eye flag) and turns slowly behind her.
 */
public final class RaidenRing {
    private RaidenRing() {}

    private static final String BONE = "ring";
    /** Radians the ring turns per tick. */
    private static final float SPIN = 0.05f;

    public static void apply(CompanionEntity she, GeoModel<CompanionEntity> model, float partialTick) {
        model.getBone(BONE).ifPresent(ring -> {
            boolean open = she.isRingEyeOpen();
            ring.setHidden(!open);
            if (open) ring.setRotZ(((she.tickCount + partialTick) * SPIN) % ((float) Math.PI * 2f));
        });
    }
}
