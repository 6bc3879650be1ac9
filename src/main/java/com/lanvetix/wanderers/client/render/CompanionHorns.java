package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only: hides the companion's oni horns (bones whose name contains
 * {@code horn}) except while the ultimate, oni-horn, or berserk signals are on.
 *
 * <p>The toggle targets <em>every</em> horn bone, so it is safe for any rig —
 * a model with no horn bones is a no-op.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionHorns {

    private CompanionHorns() {}

    public static void apply(CompanionEntity entity, GeoModel<CompanionEntity> model) {
        boolean reveal = hornsRevealed(entity);
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            if (bone.getName().toLowerCase(Locale.ROOT).contains("horn")) {
                // Horns are both hidden and shown every frame, so the visibility follows the
                // entity's flags as they change.
                bone.setHidden(!reveal);
            }
        }
    }

    /**
     * Horns show while (a) the ultimate is active, (b) the
     * {@link CompanionEntity#isOniHornVisible oni horns} are visible, or
     * (c) the companion is berserk.
     */
    private static boolean hornsRevealed(CompanionEntity e) {
        return e.isUltimateActive() || e.isOniHornVisible() || e.isBerserk();
    }
}
