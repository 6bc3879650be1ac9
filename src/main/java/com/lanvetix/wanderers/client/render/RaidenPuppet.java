package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;

/**
 * The puppet that stands in her place: while it does, the bones named {@code puppet*} show and her
 * own body's {@code body} bone is hidden; otherwise the puppet's bones are hidden.
 */
public final class RaidenPuppet {
    private RaidenPuppet() {}

    public static void apply(CompanionEntity she, GeoModel<CompanionEntity> model) {
        boolean puppet = RaidenKit.isPuppet(she);
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            String name = bone.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith("puppet")) bone.setHidden(!puppet);
            else if (name.equals("body")) bone.setHidden(puppet);
        }
    }
}
