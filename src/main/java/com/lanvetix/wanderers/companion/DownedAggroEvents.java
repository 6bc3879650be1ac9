/*
 * Cancels every target change whose new target is a downed companion, so no mob can begin
 * targeting a companion while it is downed.
 */
package com.lanvetix.wanderers.companion;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** Downed companions are no-targets: nothing may aggro a body on the ground. */
@EventBusSubscriber(modid = "wanderers")
public final class DownedAggroEvents {

    private DownedAggroEvents() {
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // A null new target fails the instanceof check, so clearing a target is never blocked.
        if (event.getNewAboutToBeSetTarget() instanceof CompanionEntity companion
                && companion.isDowned()) {
            event.setCanceled(true);
        }
    }
}
