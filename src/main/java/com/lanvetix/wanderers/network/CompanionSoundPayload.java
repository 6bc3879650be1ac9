/*
 * Carries a companion sound cue from server to client. The record holds the entity id, profile id,
 * event name and variant; the codec writes them as a var-int, two UTF strings and a var-int; and
 * handle passes them to CompanionSoundClient.play on the client's main thread.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.CompanionSoundClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells a client to play a companion's sound. The server decides that a sound event fired and
 * names it (profile, event, variant); the client plays it through {@link CompanionSoundClient}.
 */
public record CompanionSoundPayload(int entityId, String profileId, String event, int variant) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CompanionSoundPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "companion_sound"));

    /**
     * The writer and reader must keep the same field order (entityId, profileId, event, variant),
     * or the strings and ints would be read into the wrong components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionSoundPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.entityId());
                buf.writeUtf(payload.profileId());
                buf.writeUtf(payload.event());
                buf.writeVarInt(payload.variant());
            },
            buf -> new CompanionSoundPayload(buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readVarInt()));

    @Override
    public Type<CompanionSoundPayload> type() { return TYPE; }

    public static void handle(CompanionSoundPayload payload, IPayloadContext context) {
        // enqueueWork moves playback off the network thread, so CompanionSoundClient.play runs on
        // the client's main thread.
        context.enqueueWork(() ->
                CompanionSoundClient.play(payload.entityId(), payload.profileId(), payload.event(), payload.variant()));
    }
}
