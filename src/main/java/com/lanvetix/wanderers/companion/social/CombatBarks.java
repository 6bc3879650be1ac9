package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionSounds;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Battle chatter — engage cries, kill shouts, and the warnings that fire
 * when a companion or its owner is in harm's way.
 *
 * <p>The companion's own voice (a committed sound banter line) is
 * PREFERRED; the styled chat line is the fallback whenever that sound is
 * absent. The two are never both delivered for one bark.
 */
@EventBusSubscriber(modid = "wanderers")
public final class CombatBarks {
    /**
     * Global floor — the fastest the party as a whole can possibly bark
     * at one owner.
     */
    private static final int BARK_GAP = 60;
    /** Per-TOPIC floor: how often any one companion repeats the same topic. */
    private static final int TOPIC_COOLDOWN = 300;

    // ---- party topic cooldowns ---------------------------------------------
    //
    // Per-topic combat cooldowns, floored at TOPIC_COOLDOWN. Topics not
    // listed here keep the TOPIC_COOLDOWN default.
    private static final Map<BanterTopic, Integer> PARTY_TOPIC_COOLDOWN = Map.of(
        BanterTopic.COMBAT_ENGAGE, 1_800,
        BanterTopic.COMBAT_VICTORY, 2_400,
        BanterTopic.COMBAT_KILL,    900,
        BanterTopic.COMBAT_HURT,    600,
        BanterTopic.COMBAT_ULTIMATE, 900,
        BanterTopic.COMBAT_LOW_HEALTH, 400,
        BanterTopic.COMBAT_OWNER_DANGER, 400
    );
    /**
     * Per-TOPIC cooldown for the given topic — the listed figure, floored
     * at TOPIC_COOLDOWN.
     */
    private static int topicCooldown(BanterTopic topic) {
        // The getOrDefault and the max together mean an unlisted topic, or a listed figure under
        // 300 ticks, still waits at least TOPIC_COOLDOWN; e.g. COMBAT_KILL gives max(300, 900) =
        // 900.
        return Math.max(TOPIC_COOLDOWN, PARTY_TOPIC_COOLDOWN.getOrDefault(topic, TOPIC_COOLDOWN));
    }
    /** Close enough to be heard — chatter carries. */
    private static final double BARK_RANGE = 24.0;
    /** A hit at least this heavy counts as "in harm's way". */
    private static final float HEAVY_HIT = 3.0F;
    /**
     * Fraction of max health; with 20 max health the owner-danger bark needs post-hit health above
     * 0 and under 6.0.
     */
    private static final float DANGER_HEALTH = 0.30F;

    // Per-bark chances — each is the chance roll for its trigger.
    private static final float CHANCE_ENGAGE = 0.30F;      // COMBAT_ENGAGE
    private static final float CHANCE_KILL = 0.20F;        // COMBAT_KILL
    private static final float CHANCE_HURT = 0.20F;        // COMBAT_HURT
    private static final float CHANCE_LOW_HEALTH = 0.80F;  // COMBAT_LOW_HEALTH
    private static final float CHANCE_OWNER_DANGER = 0.70F;// COMBAT_OWNER_DANGER
    private static final float CHANCE_ULTIMATE = 0.50F;    // COMBAT_ULTIMATE
    private static final float CHANCE_VICTORY = 0.30F;     // COMBAT_VICTORY

    /**
     * Keyed by owner UUID, this holds the game tick before which no companion of that owner may
     * bark again; it is shared across the whole party.
     */
    private static final Map<UUID, Long> NEXT_BARK = WorldClocks.track(new HashMap<>());
    /**
     * Two key shapes share this map: "companionUUID#TOPIC" for one companion's repeat floor and
     * "ownerUUID#party#TOPIC" for the owner-wide window. The "#party#" infix keeps the two from
     * colliding.
     */
    private static final Map<String, Long> NEXT_TOPIC = WorldClocks.track(new HashMap<>());

    /** Combat topics that carry a committed voiced-line event. */
    private static final Map<BanterTopic, String> VOICED_TOPICS = Map.of(
        BanterTopic.COMBAT_ENGAGE, "combat_engage",
        BanterTopic.COMBAT_KILL, "combat_kill",
        BanterTopic.COMBAT_VICTORY, "combat_victory"
    );

    private CombatBarks() {
    }

    /**
     * Try to bark a battle line — the companion's voice if it has one for
     * the moment, else a styled chat line. Returns true if a line (of either
     * channel) was delivered.
     */
    public static boolean bark(CompanionEntity companion, BanterTopic topic, float chance, String mob) {
        return speak(companion, topic, chance, mob, false);
    }

    /**
     * A debug bark — fires regardless of chance or cooldowns (but still
     * needs an owner to bark at).
     */
    public static boolean forceBark(CompanionEntity companion, BanterTopic topic) {
        return speak(companion, topic, 1.0F, "zombie", true);
    }

    /** The shared bark path. {@code force} bypasses the chance roll and cooldowns. */
    private static boolean speak(CompanionEntity companion, BanterTopic topic,
                                 float chance, String mob, boolean force) {
        // Barks only run server-side and need a Player owner; an unowned companion, or one owned
        // by a non-player, never speaks, even when forced.
        if (companion.level().isClientSide() || !(companion.getOwner() instanceof Player owner)) {
            return false;
        }
        // Squared distance against the squared range avoids a square root; 24 blocks gives a limit
        // of 576.
        if (companion.distanceToSqr(owner) > BARK_RANGE * BARK_RANGE) {
            return false;
        }
        // Game time is the clock every stored deadline is written in, so the check and the later
        // puts must use the same value.
        long now = companion.level().getGameTime();
        if (!force) {
            // Cooldowns are checked from cheapest to most specific, and the random roll comes
            // last, so a failed roll never consumes a cooldown. Nothing is written until a line is
            // actually delivered.
            int topicCooldown = topicCooldown(topic);
            Long partyNext = NEXT_BARK.get(owner.getUUID());
            if (WorldClocks.waiting(partyNext, now, BARK_GAP)) {
                return false;
            }
            Long topicNext = NEXT_TOPIC.get(companion.getUUID() + "#" + topic);
            if (WorldClocks.waiting(topicNext, now, topicCooldown)) {
                return false;
            }
            // Party topic cooldown: a DIFFERENT companion can't re-bark this
            // same topic at you within the same window.
            Long partyTopicNext = NEXT_TOPIC.get(owner.getUUID() + "#party#" + topic);
            if (WorldClocks.waiting(partyTopicNext, now, topicCooldown)) {
                return false;
            }
            // nextFloat is in [0, 1), so a chance of 1.0 always passes and 0.0 never does.
            if (companion.getRandom().nextFloat() >= chance) {
                return false;
            }
        }
        String topicKey = companion.getUUID() + "#" + topic;
        // Parsed before the voice attempt because both the chat fallback and the styling need the
        // profile id.
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        // Preferred voice: a committed banter sound, if this companion has
        // one for the moment. When it plays, the chat line is SUPPRESSED.
        String voiceEvent = VOICED_TOPICS.get(topic);
        // Only topics listed in VOICED_TOPICS try the sound; all others go straight to the chat
        // line.
        String line = voiceEvent == null ? null
            : CompanionSounds.speakLine(companion, voiceEvent);
        // A null from speakLine means no voice played, so the chat line is the only channel. When
        // a voice did play, the chat block is skipped entirely, so one bark never delivers both.
        if (line == null) {
            // Fallback: the styled chat line, drawn from the banter bank.
            line = PartyBanterEngine.rotatedLine(id, topic, BanterScene.TRAVEL,
                companion.getRandom(),
                CompanionNames.familiar(id), owner.getName().getString());
            // An empty bank for this topic means nothing was said, so no cooldown is started.
            if (line == null) {
                return false;
            }
            // "thing" stands in when no mob name is given, so a "{mob}" placeholder never reaches
            // the player raw.
            line = line.replace("{player}", owner.getName().getString())
                .replace("{mob}", mob == null ? "thing" : mob);
            companion.speak(line);
            owner.displayClientMessage(
                PartyBanterEngine.styledLine(id, line), false);
        }
        // Cooldowns are written even for forced barks, so a debug or owner-struck line still
        // delays the next normal bark.
        NEXT_BARK.put(owner.getUUID(), now + BARK_GAP);
        // Per-topic floor and party-topic cooldown: a different companion
        // can't re-bark this topic at you until the owner-wide topic window
        // elapses.
        int cooldown = topicCooldown(topic);
        // Both keys get the same deadline. This stops the same companion, and any other companion
        // of this owner, from repeating the topic inside that window.
        NEXT_TOPIC.put(topicKey, now + cooldown);
        NEXT_TOPIC.put(owner.getUUID() + "#party#" + topic, now + cooldown);
        // Feed the party cadence — a bark is chatter.
        PartyBanterEngine.markChatter(owner, now);
        return true;
    }

    // ---- combat lifecycle hooks --------------------------------------------

    /** The companion has chosen a foe — a line when combat opens. Chance {@link #CHANCE_ENGAGE}. */
    public static void engaged(CompanionEntity companion) {
        // Delivery is not reported back; a missed roll or an active cooldown simply means silence.
        bark(companion, BanterTopic.COMBAT_ENGAGE, CHANCE_ENGAGE, null);
    }

    /** A fight has been won. Chance {@link #CHANCE_VICTORY}. */
    public static void victory(CompanionEntity companion) {
        bark(companion, BanterTopic.COMBAT_VICTORY, CHANCE_VICTORY, null);
    }

    /** Health has dropped into a bad zone. Chance {@link #CHANCE_LOW_HEALTH}. */
    public static void lowHealth(CompanionEntity companion) {
        bark(companion, BanterTopic.COMBAT_LOW_HEALTH, CHANCE_LOW_HEALTH, null);
    }

    /** An ultimate has been called. Chance {@link #CHANCE_ULTIMATE}. */
    public static void ultimate(CompanionEntity companion) {
        bark(companion, BanterTopic.COMBAT_ULTIMATE, CHANCE_ULTIMATE, null);
    }

    /**
     * Feed an incoming hit — a heavy hit while fighting earns a cry.
     * Chance {@link #CHANCE_HURT}.
     */
    public static void tookHeavyHit(CompanionEntity companion, float amount) {
        // Hits under 3.0, or hits taken outside a fight, are dropped before any roll.
        if (amount < HEAVY_HIT || !CombatState.fighting(companion)) {
            return;
        }
        bark(companion, BanterTopic.COMBAT_HURT, CHANCE_HURT, null);
    }

    /** The owner struck their own companion. Unconditional, no cooldown check. */
    public static void struckByOwner(CompanionEntity companion) {
        // Forced, so it skips chance and cooldowns but still needs a Player owner within range.
        speak(companion, BanterTopic.OWNER_STRUCK, 1.0F, null, true);
    }

    /** Is the companion badly off — under 30% health? A pure predicate. */
    public static boolean isDangerouslyHurt(CompanionEntity companion) {
        // Strictly under 30%: with 20 max health, 6.0 is not dangerous and 5.9 is.
        return companion.getHealth() < companion.getMaxHealth() * DANGER_HEALTH;
    }

    /**
     * Observe kills by companions. A companion making the killing blow on a
     * foe speaks; other deaths are ignored.
     */
    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // Deaths on the client side, and deaths of non-foes, are ignored before the killer is
        // inspected.
        if (event.getEntity().level().isClientSide()
            || !(event.getEntity() instanceof LivingEntity mob)
            || !Threat.isFoe(mob)) {
            return;
        }
        // Only a direct companion killer counts, so kills by a projectile owner or other indirect
        // sources are not matched here.
        if (event.getSource().getEntity() instanceof CompanionEntity slayer) {
            // The foe's name fills the {mob} placeholder of the line.
            bark(slayer, BanterTopic.COMBAT_KILL, CHANCE_KILL,
                mob.getType().getDescription().getString());
        }
    }

    /**
     * Watch the owner's incoming damage: when a blow would leave them alive
     * but under the danger threshold, a nearby party companion barks a
     * warning. Odds ({@link #CHANCE_OWNER_DANGER}) and cooldowns gate per
     * blow inside {@link #bark}.
     */
    @SubscribeEvent
    public static void onOwnerNearDeath(LivingIncomingDamageEvent event) {
        // Creative players are excluded because they cannot die from the hit being judged.
        if (!(event.getEntity() instanceof Player owner)
            || owner.level().isClientSide() || owner.isCreative()) {
            return;
        }
        // This uses the raw incoming amount before any reduction, so the estimate may differ from
        // the health actually left after the hit.
        float health = owner.getHealth() - event.getAmount();
        // A killing blow (health at or under 0) does not trigger this warning; only a hit that is
        // survived but leaves the owner low does.
        if (health > 0.0F && health < owner.getMaxHealth() * DANGER_HEALTH) {
            List<CompanionEntity> party = owner.level().getEntitiesOfClass(
                CompanionEntity.class,
                owner.getBoundingBox().inflate(BARK_RANGE),
                c -> c.isRecruited() && owner.equals(c.getOwner()));
            if (!party.isEmpty()) {
                // A random member answers.
                CompanionEntity voice = party.get(owner.getRandom().nextInt(party.size()));
                bark(voice, BanterTopic.COMBAT_OWNER_DANGER, CHANCE_OWNER_DANGER, null);
            }
        }
    }
}
