package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.lib.geckolib.renderer.GeoObjectRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws Rem's chain weapon for {@link RemWeaponLayer}. The one weapon object is shared by every
 * wielder, so its animations run per wielder: the instance is the wielder's entity id, the same id
 * the layer triggers the chain's moves under.
 */
@OnlyIn(Dist.CLIENT)
public final class RemWeaponRenderer extends GeoObjectRenderer<RemWeaponObject> {

    public RemWeaponRenderer() {
        super(new RemWeaponModel());
    }

    @Override
    public long getInstanceId(RemWeaponObject weapon) {
        return weapon.wielder != null ? weapon.wielder.getId() : super.getInstanceId(weapon);
    }
}
