// Stand-in for GeckoLib's network.packet.EntityAnimTriggerPacket, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.network.packet;

import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * A server-side triggerAnim sent to the client: the client copy of the entity (same id) plays the
 * triggerable animation, and CLIENT_LISTENER hears (entity, animation name).
 */
public record EntityAnimTriggerPacket(int entityId, String controllerName, String animName) {
    /** Called on the client for every trigger that arrives. */
    public static BiConsumer<Entity, String> CLIENT_LISTENER = (entity, anim) -> {};

    /** Sends from the server entity (single player: straight to the client level). */
    public static void send(Entity entity, String controllerName, String animName) {
        new EntityAnimTriggerPacket(entity.getId(), controllerName, animName).handleOnClient();
    }

    public void handleOnClient() {
        if (!Minecraft.hasInstance()) return;  // server-only run: no client to receive it
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(entityId);
        if (!(entity instanceof GeoEntity geo)) return;
        var manager = geo.getAnimatableInstanceCache().getManagerForId(entityId);
        if (controllerName == null) manager.tryTriggerAnimation(animName);
        else manager.tryTriggerAnimation(controllerName, animName);
        if (CLIENT_LISTENER != null) CLIENT_LISTENER.accept(entity, animName);
    }
}
