/*
 * Tells the client to open the dream dialogue screen: the packet carries an entity id and a scene
 * number, and its handler forwards both to DreamClient.openDreamDialogue on the client's main game
 * thread.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.DreamClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: open the dream's own dialogue screen for an entity and a scene.
 */
public record OpenDreamDialoguePayload(int entityId, int scene) implements CustomPacketPayload {

    /** First meeting. */
    public static final int SCENE_FIRST_MEETING = 0;
    /** Farewell. */
    public static final int SCENE_FAREWELL = 1;
    /** Arrival. */
    public static final int SCENE_ARRIVAL = 2;
    /** A stranger. */
    public static final int SCENE_STRANGER = 3;

    public static final CustomPacketPayload.Type<OpenDreamDialoguePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "open_dream_dialogue"));

    /**
     * Both ints travel as var-ints, entity id first then scene; the scene constants 0 to 3 each
     * fit in one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDreamDialoguePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenDreamDialoguePayload::entityId,
                    ByteBufCodecs.VAR_INT, OpenDreamDialoguePayload::scene,
                    OpenDreamDialoguePayload::new);

    @Override
    public CustomPacketPayload.Type<OpenDreamDialoguePayload> type() {
        return TYPE;
    }

    public static void handle(OpenDreamDialoguePayload payload, IPayloadContext context) {
        // The scene is forwarded as the raw int, so a sender can pass one of the SCENE_ constants
        // directly.
        context.enqueueWork(() -> DreamClient.openDreamDialogue(payload.entityId(), payload.scene()));
    }
}
