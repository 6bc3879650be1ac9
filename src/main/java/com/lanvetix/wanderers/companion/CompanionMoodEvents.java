package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Emotional fallout + vigilance moodlets from game events.
 *
 * <ul>
 *   <li>Companion death: every surviving party member's sadness moodlet is sized
 *       by its bond toward the fallen one (loyal closest = most grief; strangers
 *       barely notice).</li>
 *   <li>Foe vanquished: the party feels confident for a few minutes.</li>
 *   <li>Owner badly hurt: everyone is tense.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "wanderers")
public final class CompanionMoodEvents {
    /** Radius to look for near-field party members / vigil radius. */
    private static final double MOOD_RANGE = 24.0;
    /** Minimum owner hit (damage units) to count as "badly hurt". */
    private static final float OWNER_HURT_THRESHOLD = 2.0f;

    private CompanionMoodEvents() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;

        // 1) A companion died → its party is sad (sized by bond).
        if (event.getEntity() instanceof CompanionEntity fallen
                && fallen.getOwner() instanceof Player owner
                && event.getEntity().level() instanceof ServerLevel server) {
            ResourceLocation fallenId = ResourceLocation.parse(fallen.getProfileId());
            CompanionProgress store = CompanionProgress.get(server);
            // The fallen companion is excluded as the centre of the search; only recruited
            // companions of the same owner within range grieve.
            forParty(fallen, owner, comp -> {
                ResourceLocation who = ResourceLocation.parse(comp.getProfileId());
                // The bond is looked up from the fallen companion toward each survivor, in that
                // argument order.
                int bond = store.relation(fallenId, who);
                comp.addMoodlet(grief(bond, fallen));
            });
            // A fallen companion is never also handled as a foe kill, even if Threat would class
            // it as one.
            return;
        }

        // 2) Killer's party feels confident for vanquishing a foe.
        if (event.getEntity() instanceof LivingEntity mob && Threat.isFoe(mob)) {
            Player killer = killerParty(event.getSource());
            if (killer != null) {
                // The party is gathered around the dead foe, not around the killer, so the
                // killer's companions must be within range of the kill.
                forParty(mob, killer, comp -> comp.addMoodlet(
                        Moodlet.ofMinutes(Emotion.CONFIDENT, 4, 3, "A foe vanquished")));
            }
        }
    }

    @SubscribeEvent
    public static void onOwnerHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player owner)) return;
        if (owner.level().isClientSide() || owner.isCreative()) return;
        // Hits under 2.0 are ignored entirely, for both the tense moodlet and the catalyst.
        if (event.getAmount() < OWNER_HURT_THRESHOLD) return;
        // Projects health after this hit. Example: max 20, health 9, hit 4 leaves 5, which is at
        // or below 5.0, so it counts as low.
        boolean low = owner.getHealth() - event.getAmount() <= owner.getMaxHealth() * 0.25f;
        // The owner is both the centre and the owner here, and the e != around check cannot
        // exclude a companion, so the whole nearby party is affected.
        forParty(owner, owner, comp -> comp.addOrRefreshMoodlet(
                Moodlet.ofSeconds(Emotion.TENSE, 5, 90, "Master is in danger")));
        // A hit that leaves the owner at a quarter of max health or below also
        // gives the party a chance at the awakening catalyst.
        if (low) forParty(owner, owner, CompanionEntity::tryAwakeningCatalyst);
    }

    private static Moodlet grief(int bond, CompanionEntity fallen) {
        ResourceLocation id = ResourceLocation.parse(fallen.getProfileId());
        String who = CompanionNames.familiar(id);
        // Thresholds are checked from highest down, so each tier covers bond from its floor up to
        // the next tier. Example: 50 falls in the 40 tier.
        if (bond >= 70) return Moodlet.ofDays(Emotion.SAD, 10, 7, "Lost " + who);
        if (bond >= 40) return Moodlet.ofDays(Emotion.SAD, 8, 4, "Lost " + who);
        if (bond >= 15) return Moodlet.ofDays(Emotion.SAD, 6, 2, "Lost " + who);
        if (bond >= -25) return Moodlet.ofDays(Emotion.SAD, 4, 1, who + " is gone");
        // A bond below -25 gives grief lasting only minutes instead of days.
        return Moodlet.ofMinutes(Emotion.SAD, 2, 30, who + " is gone");
    }

    /** Apply {@code action} to every owned companion within MOOD_RANGE of {@code around}. */
    private static void forParty(
            Entity around,
            Player owner,
            Consumer<CompanionEntity> action) {
        for (CompanionEntity comp : around.level().getEntitiesOfClass(CompanionEntity.class,
                around.getBoundingBox().inflate(MOOD_RANGE),
                e -> e != around && e.isRecruited() && owner.equals(e.getOwner()))) {
            action.accept(comp);
        }
    }

    /** The owning player responsible for the killing blow (player or their recruit). */
    private static Player killerParty(DamageSource src) {
        Entity attacker = src.getEntity();
        if (attacker instanceof Player p) return p;
        // Only direct credit counts; a kill by a companion whose owner is not a Player gives no
        // one the moodlet.
        if (attacker instanceof CompanionEntity c && c.getOwner() instanceof Player p) return p;
        return null;
    }
}
