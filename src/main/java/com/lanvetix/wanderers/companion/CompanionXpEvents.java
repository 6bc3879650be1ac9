package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.Threat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Kill XP for companions: when a player or one of their companions kills a hostile mob, each of
 * that player's recruited companions within range gains XP scaled to the mob's max health.
 * Server-side only.
 */
@EventBusSubscriber(modid = "wanderers")
public final class CompanionXpEvents {

    private static final double XP_RANGE = 24.0D;
    private static final int XP_CAP = 120;

    private CompanionXpEvents() {
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only foes count, and only on the server.
        if (!(event.getEntity() instanceof LivingEntity mob)
                || !Threat.isFoe(mob)
                || mob.level().isClientSide()) {
            return;
        }
        Player owner = killerParty(event.getSource());
        if (owner == null) {
            return;
        }
        // Example: a 20 health mob gives 2 + 8 = 10 XP. The cap of 120 is reached at 295 max
        // health, and the floor of 1 keeps the minimum positive.
        int xp = Math.max(1, Math.min(XP_CAP, (int) (2.0D + mob.getMaxHealth() * 0.4D)));
        // Every matching companion gets the full amount; XP is not split.
        for (CompanionEntity c : mob.level().getEntitiesOfClass(CompanionEntity.class,
                mob.getBoundingBox().inflate(XP_RANGE),
                e -> e.isRecruited() && owner.equals(e.getOwner()))) {
            c.gainXp(xp);
        }
    }

    /** The player a mob's death counts toward, or null if neither blow was theirs: the
     *  player struck it directly, or one of their own companions did. */
    private static Player killerParty(DamageSource source) {
        Entity e = source.getEntity();
        // Only the attacker's direct owner is checked, so a companion owned by another companion
        // earns its owner nothing.
        if (e instanceof Player p) {
            return p;
        }
        if (e instanceof CompanionEntity c && c.getOwner() instanceof Player p) {
            return p;
        }
        return null;
    }
}
