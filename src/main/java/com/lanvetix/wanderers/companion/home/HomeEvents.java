/*
 * Static login hook, registered on the game event bus by the annotation, that pushes each
 * logging-in player's home-base list via HomeBaseListPayload.
 */
package com.lanvetix.wanderers.companion.home;

import com.lanvetix.wanderers.network.HomeBaseListPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Sends the player their home-base list on login.
 */
@EventBusSubscriber(modid = "wanderers")
public final class HomeEvents {
    private HomeEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // sendTo needs a ServerPlayer, so this narrows the event's player and skips any other
        // kind.
        if (event.getEntity() instanceof ServerPlayer player) {
            HomeBaseListPayload.sendTo(player, false);
        }
    }
}
