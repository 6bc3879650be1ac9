package com.lanvetix.wanderers.companion;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * When a player is about to take a lethal hit, a recruited companion they own that can
 * intercept and is within its intercept range cancels the hit and takes it in the
 * player's place.
 */
@EventBusSubscriber(modid = "wanderers")
public final class RemGuard {
    private RemGuard() {}

    @SubscribeEvent
    public static void onPlayerHurt(LivingIncomingDamageEvent event) {
        // Server side only, and only for player victims.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) return;

        float amount = event.getAmount();
        // Only hits that would kill the player are intercepted.
        if (amount < player.getHealth()) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // A 12-block box pre-filters candidates; each companion's own interceptRange is then
        // checked exactly, and anything beyond 12 horizontally is never considered.
        List<CompanionEntity> interceptors = level.getEntitiesOfClass(CompanionEntity.class,
                player.getBoundingBox().inflate(12.0),
                c -> c.isRecruited() && c.canIntercept() && player.equals(c.getOwner()));
        // Order follows the entity query, and the first companion in range takes the whole hit.
        for (CompanionEntity c : interceptors) {
            double reach = c.interceptRange();
            if (c.distanceToSqr(player) <= reach * reach) {
                // Cancelling means the player takes none of the damage; the companion is handed
                // the full amount.
                event.setCanceled(true);
                c.intercept(player, amount);
                return;
            }
        }
    }
}
