package com.lanvetix.wanderers.companion.social.village;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.Emotion;
import com.lanvetix.wanderers.companion.Moodlet;
import com.lanvetix.wanderers.companion.social.Audience;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Mourning the townsfolk.
 *
 * <p>{@link #onDeath} records the death of any villager some companion knows.
 * {@link #checkForLosses} later lets a companion who knew that villager mourn
 * them once the companion is in the same dimension and near where they died.</p>
 */
@EventBusSubscriber(modid = "wanderers")
public final class VillagerGrief {
    /** How close to the death site a companion must be to learn of the loss. */
    private static final double LEARN_RANGE = 64.0;

    private VillagerGrief() {}

    /**
     * LOWEST runs after other handlers. Because it does not receive cancelled events, a death that
     * an earlier handler cancelled is never recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) return;
        // Only the server keeps the progress store, so deaths seen on the client are ignored.
        if (!(villager.level() instanceof ServerLevel level)) return;

        CompanionProgress store = CompanionProgress.get(level);
        // Deaths of villagers no companion knows are not stored.
        if (!store.anyoneKnowsVillager(villager.getUUID())) return;

        store.recordVillagerDeath(villager.getUUID(), level.dimension().location().toString(),
                villager.blockPosition());
    }

    // -------------------------------------------------------------- mourning

    /**
     * Mourns the first known villager who died in this dimension within
     * {@link #LEARN_RANGE} of the companion, if any.
     */
    public static void checkForLosses(CompanionEntity companion, Audience audience) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        CompanionProgress store = CompanionProgress.get(level);
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());

        // Most companions know no villager at all; skip the bond list then.
        if (!store.knowsAnyVillager(id)) return;

        String here = level.dimension().location().toString();
        for (VillagerBond bond : store.villagerBonds(id)) {
            CompanionProgress.Fallen fallen = store.fallenTownsfolk(bond.villager());
            if (fallen == null || !fallen.dimension().equals(here)) continue;

            BlockPos where = fallen.where();
            // Comparing squared distances avoids a square root: 64 * 64 = 4096 blocks squared.
            if (companion.blockPosition().distSqr(where) > LEARN_RANGE * LEARN_RANGE) continue;

            mourn(companion, store, id, bond, audience, level.getGameTime());
            // Other losses remain in the bond list and are mourned on later calls.
            return; // one loss per call
        }
    }

    private static void mourn(CompanionEntity companion, CompanionProgress store,
            ResourceLocation id, VillagerBond bond, Audience audience, long gameTime) {
        // Grief applies even when no line is spoken.
        companion.addMoodlet(grief(bond));

        // Say a mourning line if there is someone to hear it and chatter is ready;
        // friends fall back to the plain mourn pool.
        if (audience != null && PartyBanterEngine.chatterReady(audience.clock(), gameTime)) {
            String pool = bond.isFriend() ? "mourn_friend" : "mourn";
            // A null stance draws from the "default" key.
            String line = VillageTalkRegistry.companionLine(id, pool, null, companion.getRandom());
            if (line == null && bond.isFriend()) {
                line = VillageTalkRegistry.companionLine(id, "mourn", null, companion.getRandom());
            }
            if (line != null) {
                // A null village is spoken as "the village".
                PartyBanterEngine.sayNow(audience, id, line
                        .replace("{villager}", bond.name())
                        .replace("{village}", bond.village() == null ? "the village" : bond.village()),
                        gameTime);
            }
        }

        // Removing the bond stops this companion from mourning the same villager on the next call.
        store.forgetVillager(id, bond.villager());
        store.forgetDeathIfUnmourned(bond.villager());
    }

    /** Deeper bonds bring longer, heavier grief. */
    private static Moodlet grief(VillagerBond bond) {
        String who = bond.name();
        // Checked before isFriend because bond 8+ is also a friend. Tiers are 8+, 5–7, and below 5
        // on a minutes scale.
        if (bond.bond() >= 8) {
            return Moodlet.ofDays(Emotion.SAD, 6, 3, "Lost " + who);
        }
        if (bond.isFriend()) {
            return Moodlet.ofDays(Emotion.SAD, 4, 2, "Lost " + who);
        }
        return Moodlet.ofMinutes(Emotion.SAD, 2, 30, who + " is gone");
    }
}
