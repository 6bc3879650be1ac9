package com.lanvetix.wanderers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: "please send me my chronicle."
 *
 * <p>No payload — the server reads which player is asking from the connection and
 * answers through {@link ChroniclePayload#sendTo}.
 */
public record ChronicleRequestPayload() implements CustomPacketPayload {

	public static final Type<ChronicleRequestPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("wanderers", "chronicle_request"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ChronicleRequestPayload> STREAM_CODEC =
			StreamCodec.of((buf, payload) -> {}, buf -> new ChronicleRequestPayload());

	@Override
	public Type<ChronicleRequestPayload> type() {
		return TYPE;
	}

	public static void handle(ChronicleRequestPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				// Anyone who is a server player can request a chronicle, and only their own
				// chronicle is built.
				ChroniclePayload.sendTo(player);
			}
		});
	}
}
