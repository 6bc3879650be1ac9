package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.render.ForeignSpeech;
import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> clients tracking a speaker: show {@code text} over {@code entityId}'s head for
 * {@code ticks}, tinted with {@code tint}.
 *
 * Any entity can speak, so this carries an entity id rather than a companion profile.
 */
public record EntitySpeechPayload(int entityId, String text, int ticks, int tint) implements CustomPacketPayload {
    public static final Type<EntitySpeechPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "entity_speech"));

    // Maximum length of a line on the wire; longer lines are cut by speak.
    public static final int MAX_LENGTH = 512;

    public static final StreamCodec<RegistryFriendlyByteBuf, EntitySpeechPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId());
                        buf.writeUtf(p.text(), MAX_LENGTH);
                        buf.writeVarInt(p.ticks());
                        // The tint is written as a fixed four-byte int rather than a VarInt.
                        buf.writeInt(p.tint());
                    },
                    buf -> new EntitySpeechPayload(buf.readVarInt(), buf.readUtf(MAX_LENGTH), buf.readVarInt(), buf.readInt())
            );

    @Override
    public Type<EntitySpeechPayload> type() {
        return TYPE;
    }

    public static void handle(EntitySpeechPayload pkt, IPayloadContext ctx) {
        // Store the line on the client thread.
        ctx.enqueueWork(() -> ForeignSpeech.put(pkt.entityId(), pkt.text(), pkt.ticks(), pkt.tint()));
    }

    /** Send a line over {@code speaker} to every player tracking it. Server side only; null or blank
     *  lines are ignored, and lines longer than {@link #MAX_LENGTH} are cut, not rejected. */
    public static void speak(Entity speaker, String text, int tint) {
        if (speaker == null || text == null || text.isBlank()) return;

        // Only the server sends, so a client-side call is ignored.
        if (speaker.level().isClientSide()) return;

        // For example, a 600-character line is cut to its first 512 characters.
        String line = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;

        // Display ticks are computed from the truncated line, not the original text.
        PacketDistributor.sendToPlayersTrackingEntity(
                speaker,
                new EntitySpeechPayload(speaker.getId(), line, CompanionEntity.bubbleTicks(line), tint)
        );
    }
}
