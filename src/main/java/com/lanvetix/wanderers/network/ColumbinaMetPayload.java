package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.world.ColumbinaArrival;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the player has met this companion.
 *
 * <p>Like {@link ApproachColumbinaPayload} this carries only the id of the entity;
 * the server looks it up in the player's own level and hands both to
 * {@link ColumbinaArrival#met}.
 */
public record ColumbinaMetPayload(int entityId) implements CustomPacketPayload {

	public static final Type<ColumbinaMetPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("wanderers", "columbina_met"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ColumbinaMetPayload> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT,
					ColumbinaMetPayload::entityId,
					ColumbinaMetPayload::new
			);

	@Override
	public Type<ColumbinaMetPayload> type() {
		return TYPE;
	}

	public static void handle(ColumbinaMetPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) {
				return;
			}

			// The lookup uses the sender's own level; an id from elsewhere, or a non-companion,
			// does nothing.
			if (!(player.level().getEntity(payload.entityId()) instanceof CompanionEntity columbina)) {
				return;
			}

			// Runs on the server thread through enqueueWork, and does no distance or ownership
			// check here.
			ColumbinaArrival.met(player, columbina);
		});
	}
}
