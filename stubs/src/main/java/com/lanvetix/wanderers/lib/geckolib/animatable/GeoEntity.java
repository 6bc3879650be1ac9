// Stand-in for GeckoLib's animatable.GeoEntity, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animatable;

import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.network.packet.EntityAnimTriggerPacket;
import net.minecraft.world.entity.Entity;

/** A GeckoLib-animated entity: its clock is its tick count; triggers reach the client copy. */
public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).tickCount;
    }

    /** Plays a triggerable animation: at once on the client, through a packet from the server. */
    default void triggerAnim(String controllerName, String animName) {
        Entity self = (Entity) this;
        if (self.level() == null || self.level().isClientSide()) {
            AnimatableManager<GeoAnimatable> manager = getAnimatableInstanceCache().getManagerForId(self.getId());
            if (controllerName == null) manager.tryTriggerAnimation(animName);
            else manager.tryTriggerAnimation(controllerName, animName);
        } else {
            EntityAnimTriggerPacket.send(self, controllerName, animName);
        }
    }

    default void stopTriggeredAnim(String controllerName, String animName) {
        Entity self = (Entity) this;
        AnimatableManager<GeoAnimatable> manager = getAnimatableInstanceCache().getManagerForId(self.getId());
        if (controllerName == null) manager.getAnimationControllers().values().forEach(c -> c.stopTriggeredAnimation(animName));
        else {
            var c = manager.getAnimationControllers().get(controllerName);
            if (c != null) c.stopTriggeredAnimation(animName);
        }
    }
}
