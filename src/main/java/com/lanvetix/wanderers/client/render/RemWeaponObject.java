package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The {@link GeoAnimatable} for Rem's chain weapon model, drawn by
 * {@link RemWeaponRenderer}.
 *
 * <p>The wielder companion is a transient back-reference set by
 * {@link RemWeaponLayer} for the duration of a render call; it supplies the
 * animation tick and the physics state.
 */
@OnlyIn(Dist.CLIENT)
public final class RemWeaponObject implements GeoAnimatable {

    /**
     * One shared cache serves every wielder. The layer picks a per-wielder manager by entity id.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Name of the controller that plays the triggered attack/dodge animations. */
    public static final String CHAIN_CONTROLLER = "chain";
    private static final RawAnimation ATTACK_ANIM =
            RawAnimation.begin().thenPlay("animation.rem.morningstar_attack");
    private static final RawAnimation DODGE_ANIM =
            RawAnimation.begin().thenPlay("animation.rem.skilltree_dodgeback");

    /** Rendering wielder reference, set and cleared by the layer around each draw. */
    public CompanionEntity wielder;


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Never self-plays: the layer triggers "attack"/"dodge" on this controller,
        // so both moves share it and replace each other.
        controllers.add(new AnimationController<RemWeaponObject>(this, CHAIN_CONTROLLER, 0,
                state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK_ANIM)
                .triggerableAnim("dodge", DODGE_ANIM));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        // The animation clock follows the wielder's ticks. With no wielder it stays at 0.
        return wielder != null ? wielder.tickCount : 0.0;
    }
}
