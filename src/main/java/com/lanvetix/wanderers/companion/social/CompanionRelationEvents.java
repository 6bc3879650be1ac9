package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Inter-companion relationship grown from SHARED LIVED EXPERIENCE rather than time.
 *  Three small triggers — healing, fighting side by side, and friendly fire — each
 *  leaves a warm glow OR a sore spot. */
@EventBusSubscriber(modid = "wanderers")
public final class CompanionRelationEvents {
    /** How near a fight must rage for its comrades to have shared it. */
    private static final double NEAR = 24.0;

    /**
     * Relation steps per trigger. A save weighs twice a shared fight, and one friendly blow undoes
     * three heals or fights.
     */
    private static final int HEAL_BUMP = 1;
    private static final int FIGHT_BUMP = 1;
    private static final int SAVE_BUMP = 2;
    private static final int FRIENDLY_FIRE_DROP = -3;

    /** Chance a heal between comrades grows their bond. */
    private static final float HEAL_CHANCE = 0.12f;
    /** Chance a shared fight grows the bonds between the comrades nearby. */
    private static final float FIGHT_CHANCE = 0.25f;
    /** Chance a healed companion thanks its healer, out loud. */
    private static final float THANKS_CHANCE = 0.30f;

    private CompanionRelationEvents() {}

    /** A companion was just healed by a comrade; this may grow the bond between them. */
    public static void healedAlly(ServerLevel server, ResourceLocation healerId, CompanionEntity healed) {
        ResourceLocation healedId = pid(healed);
        // A companion healing itself would bump its relation with itself, so that case stops here
        // before any roll.
        if (healerId.equals(healedId)) return;                          // you cannot befriend the self
        // The gate is nextFloat() >= 0.12, so about one heal in eight grows the bond, and the
        // thanks roll happens only after this one passes.
        if (healed.getRandom().nextFloat() >= HEAL_CHANCE) return;

        CompanionProgress.get(server).addRelation(healerId, healedId, HEAL_BUMP);

        // The healed companion may thank their healer out loud.
        maybeThanks(healed, healerId);
    }

    /** A foe just fell. Comrades who fought it near one another grew closer; and if a
     *  companion felled something that was hunting a comrade, that comrade OWES them. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only deaths of foes count. The event also fires for companions and players, and those
        // must not bond the party.
        if (!(event.getEntity() instanceof LivingEntity foe) || !Threat.isFoe(foe)) return;
        if (!(foe.level() instanceof ServerLevel server)) return;

        // Only fights on the party's own behalf count — not a foe felled by a stray
        // mob or the wild. The comrades who stood with the killer are the bonded.
        Player owner = killerParty(event.getSource());
        // A null owner means the killer was neither the player nor a companion with a player
        // owner, so nothing is recorded.
        if (owner == null) return;

        CompanionProgress store = CompanionProgress.get(server);

        // The filter keeps only recruited companions of the killer's owner within 24 blocks of the
        // foe, so another player's party never bonds with this one.
        List<CompanionEntity> near = server.getEntitiesOfClass(CompanionEntity.class,
            foe.getBoundingBox().inflate(NEAR),
            e -> e.isRecruited() && owner.equals(e.getOwner()));

        // COMRADES IN ARMS. Those who fought it side by side grow closer — gated by
        // chance so a long battle cannot hand you your whole party as close friends.
        if (foe.getRandom().nextFloat() < FIGHT_CHANCE) {
            // Each unordered pair is visited once, with j > i. Four comrades give six bumps, and a
            // single comrade gives none.
            for (int i = 0; i < near.size(); i++) {
                for (int j = i + 1; j < near.size(); j++) {
                    store.addRelation(pid(near.get(i)), pid(near.get(j)), FIGHT_BUMP);
                }
            }
        }

        // A SAVE. A companion felled the very thing that was hunting a comrade —
        // that comrade owes them. Keyed to the foe's live target.
        if (event.getSource().getEntity() instanceof CompanionEntity saver
            && foe instanceof Mob mob
            && mob.getTarget() instanceof CompanionEntity prey
            && prey != saver
            && owner.equals(saver.getOwner())
            && owner.equals(prey.getOwner())) {
            // The saver's relation toward the prey is raised. The prey must be a different
            // companion, and both must share the killer's owner.
            store.addRelation(pid(saver), pid(prey), SAVE_BUMP);
        }
    }

    /** Friendly fire still stings — a teammate's blow lands as trust lost. */
    @SubscribeEvent
    public static void onFriendlyFire(LivingIncomingDamageEvent event) {
        // This runs on every incoming damage to a companion, so each hit of a friendly-fire flurry
        // costs 3 relation.
        if (!(event.getEntity() instanceof CompanionEntity victim)) return;
        if (!(victim.level() instanceof ServerLevel server)) return;
        if (!(event.getSource().getEntity() instanceof CompanionEntity attacker)) return;
        // An unowned victim is skipped, so two ownerless companions hitting each other change
        // nothing.
        if (attacker == victim || victim.getOwner() == null
            || !victim.getOwner().equals(attacker.getOwner())) return;

        // Only the attacker's side of the relation drops, as attacker toward victim.
        CompanionProgress.get(server).addRelation(pid(attacker), pid(victim), FRIENDLY_FIRE_DROP);
    }

    /** A companion thanks its healer aloud — gated on the chatter cooldown so a
     *  heal loop can never machine-gun it. */
    private static void maybeThanks(CompanionEntity speaker, ResourceLocation healerId) {
        // The 30% roll comes before the cooldown check, so a failed roll leaves the chatter
        // cooldown untouched.
        if (speaker.getRandom().nextFloat() >= THANKS_CHANCE) return;
        if (!(speaker.getOwner() instanceof Player owner)) return;
        long now = owner.level().getGameTime();
        if (!PartyBanterEngine.chatterReady(owner, now)) return;
        String healer = CompanionNames.familiar(healerId);
        String speakerName = CompanionNames.familiar(pid(speaker));
        // Rotated, never scripted.
        String line = PartyBanterEngine.rotatedLine(
            pid(speaker), BanterTopic.THANKS, BanterScene.TRAVEL, speaker.getRandom(),
            speakerName, healer);
        // A null line means nothing was found for THANKS, so the companion stays silent and no
        // cooldown is spent.
        if (line == null) return;
        speaker.speak(line);
        owner.displayClientMessage(PartyBanterEngine.styledLine(pid(speaker), line), false);
        // The cooldown is marked only after a line was actually spoken.
        PartyBanterEngine.markChatter(owner, now);
    }

    /** The player whose party dealt the blow: the player themself, or the owner of the
     *  companion that did. {@code null} unless this was the party's work. */
    private static Player killerParty(DamageSource source) {
        Entity e = source.getEntity();
        if (e instanceof Player p) return p;
        // The companion's owner must be a Player for the party to be credited; an owner of any
        // other kind yields null.
        if (e instanceof CompanionEntity c && c.getOwner() instanceof Player p) return p;
        return null;
    }

    private static ResourceLocation pid(CompanionEntity c) {
        // parse throws if the profile id is not a valid resource location.
        return ResourceLocation.parse(c.getProfileId());
    }
}
