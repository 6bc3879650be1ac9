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
 * Client → server: the player walked up to this companion.
 *
 * <p>This carries only the id of an entity. The server looks the entity up in the
 * player's own level and hands both to {@link ColumbinaArrival#approach}; no
 * positions cross the wire.
 */
public record ApproachColumbinaPayload(int entityId) implements CustomPacketPayload {

	public static final Type<ApproachColumbinaPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("wanderers", "approach_columbina"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ApproachColumbinaPayload> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT,
					ApproachColumbinaPayload::entityId,
					ApproachColumbinaPayload::new
			);

	@Override
	public Type<ApproachColumbinaPayload> type() {
		return TYPE;
	}

	public static void handle(ApproachColumbinaPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) {
				return;
			}

			// Only an entity in the sender's current level can match, so an id from another
			// dimension does nothing.
			if (!(player.level().getEntity(payload.entityId()) instanceof CompanionEntity columbina)) {
				return;
			}

			// This runs via enqueueWork on the main server thread, so touching the world here is
			// safe from threading conflicts.
			ColumbinaArrival.approach(player, columbina);
		});
	}
}
