package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.network.CompanionSoundPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Plays a companion's voice lines and ability sounds. The server picks the event and variant and
 * sends a {@link CompanionSoundPayload} to every client tracking the source entity; a spoken line
 * is also shown as a chat message to nearby players.
 */
public final class CompanionSounds {

    public static final String AMBIENT = "ambient";

    public static final String ULTIMATE = "ultimate";

    public static final String SKILL = "skill";

    public static final String RECRUITED = "recruited";

    public static final String GIFT_LOVED = "gift_loved";

    public static final String GIFT_DISLIKED = "gift_disliked";

    public static final String ATTACK = "attack";

    public static final String HURT = "hurt";

    public static final String DEATH = "death";

    public static final String LOW_HP = "low_hp";

    public static final String CHAT = "chat";

    public static final String COMBAT_ENGAGE = "combat_engage";

    public static final String COMBAT_KILL = "combat_kill";

    public static final String COMBAT_VICTORY = "combat_victory";

    public static final String LEVEL_UP = "level_up";

    public static final String AFFINITY_UP = "affinity_up";

    /** True for events played as ability <em>SFX</em> rather than a spoken line. */
    public static boolean isAbilitySfx(String event) {
        // Any event string beginning with "sfx_" counts, not only the SFX_ constants below.
        return event.startsWith("sfx_");
    }

    // --- Ability sound effects: recognised by their "sfx_" prefix. ---------------------------

    public static final String SFX_SKILL = "sfx_skill";

    public static final String SFX_HIT = "sfx_hit";

    public static final String SFX_SKILL_PULSE = "sfx_skill_pulse";

    public static final String SFX_ULTIMATE = "sfx_ultimate";

    private CompanionSounds() {
    }

    /**
     * Plays {@code event} for {@code companion} with a random variant.
     *
     * <p>Server-side only: broadcast to clients tracking the entity.
     */
    public static void play(CompanionEntity companion, String event) {
        // -1 asks for a random variant; the actual choice is left to whatever receives the
        // payload.
        send(companion, companion, event, -1);
    }

    /** As {@link #play} with an explicit variant. */
    public static void playVariant(CompanionEntity companion, String event, int variant) {
        send(companion, companion, event, variant);
    }

    /**
     * Plays a companion's sound from another entity. Does nothing on the client or when no
     * owner profile is given.
     *
     * @param source         the entity the sound is played from
     * @param ownerProfileId the profile id of the companion whose sounds are used
     * @param event          the sound event
     * @param variant        the variant to play, or -1 for a random one
     */
    public static void playFrom(Entity source, String ownerProfileId, String event, int variant) {
        // Null or empty owner id means the source belongs to no companion, so nothing is sent.
        if (source.level().isClientSide() || ownerProfileId == null || ownerProfileId.isEmpty()) {
            return;
        }
        // Only the path goes over the wire; the namespace is dropped, so two profiles sharing a
        // path in different namespaces would sound the same.
        String profile = ResourceLocation.parse(ownerProfileId).getPath();
        PacketDistributor.sendToPlayersTrackingEntity(source,
                new CompanionSoundPayload(source.getId(), profile, event, variant));
    }

    /** Speaks a voice line for {@code event}, or plays the bare sound when no line is allowed. */
    public static void speak(CompanionEntity companion, String event) {
        if (companion.level().isClientSide()) {
            return;
        }
        // When no line passes its gate, the bare sound still plays with a random variant so the
        // event is never silent on the server.
        if (speakLine(companion, event) == null) {
            send(companion, companion, event, -1);
        }
    }

    /**
     * Speaks {@code event} and returns the line chosen, or {@code null} when nothing was said.
     * A spoken line is also sent as chat to players in earshot.
     */
    public static String speakLine(CompanionEntity companion, String event) {
        if (!(companion.level() instanceof ServerLevel level)) {
            return null;
        }
        // Picking happens before any state changes, so a null pick leaves progress, topics and
        // chat untouched.
        VoiceLine line = pick(companion, level, event);
        if (line == null) {
            return null;
        }
        ResourceLocation self = ResourceLocation.parse(companion.getProfileId());
        CompanionProgress store = CompanionProgress.get(level);
        // Marking before speaking means a sayOnce line is recorded as said even if a later step
        // throws.
        if (line.sayOnce()) {
            store.markVoiceLineSaid(self, line.key());
        }
        if (line.unlocks() != null) {
            companion.unlockTopic(line.unlocks());
        }
        companion.speakVoiced(line.text());
        chatToEarshot(companion, level, self, line.text());
        // The line's index is sent as the variant so the audio heard matches the text shown in
        // chat.
        send(companion, companion, event, line.index());
        return line.text();
    }

    /**
     * Shows the line in chat to every player within range of the companion and marks them as
     * having heard chatter.
     */
    private static void chatToEarshot(CompanionEntity companion, ServerLevel level,
                                      ResourceLocation self, String text) {
        Component message = PartyBanterEngine.styledLine(self, text);
        long now = level.getGameTime();
        // Compared squared to avoid a square root per player: 24 blocks gives 576.
        double range = 24.0D;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(companion) <= range * range) {
                player.displayClientMessage(message, false);
                // Every player in range is marked with the current game time, even one who just
                // heard another line.
                PartyBanterEngine.markChatter(player.getUUID(), now);
            }
        }
    }

    /**
     * Picks a random line for {@code event} among those the line's own gate allows, or
     * {@code null} when none is allowed.
     */
    private static VoiceLine pick(CompanionEntity companion, ServerLevel level, String event) {
        List<VoiceLine> lines = VoiceRegistry.lines(companion.getProfileId(), event);
        if (lines.isEmpty()) {
            return null;
        }
        ResourceLocation self = ResourceLocation.parse(companion.getProfileId());
        CompanionProgress store = CompanionProgress.get(level);
        List<VoiceLine> allowed = new ArrayList<>(lines.size());
        for (VoiceLine line : lines) {
            if (line.allows(companion, store, self)) {
                allowed.add(line);
            }
        }
        if (allowed.isEmpty()) {
            return null;
        }
        // Uniform among allowed lines only; gated-out lines never reduce or shift the odds.
        return allowed.get(companion.getRandom().nextInt(allowed.size()));
    }

    /** True if the companion has any voice lines for the event. */
    public static boolean hasVoice(CompanionEntity companion, String event) {
        // Ignores each line's gate, so this can be true while speakLine still says nothing.
        return !VoiceRegistry.lines(companion.getProfileId(), event).isEmpty();
    }

    /**
     * source and owner can differ in principle: the packet goes to players tracking source, but
     * the profile comes from owner.
     */
    private static void send(Entity source, CompanionEntity owner, String event, int variant) {
        if (owner.level().isClientSide()) {
            return;
        }
        String profile = ResourceLocation.parse(owner.getProfileId()).getPath();
        PacketDistributor.sendToPlayersTrackingEntity(source,
                new CompanionSoundPayload(source.getId(), profile, event, variant));
    }
}
