package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: "this is where I want her to sleep."
 *
 * <p>The server looks the companion up itself and checks who is asking and how close
 * they are before accepting the bed; the player is told whether she took it.
 */
public record AssignBedPayload(int entityId, BlockPos pos) implements CustomPacketPayload {

	public static final Type<AssignBedPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("wanderers", "assign_bed"));

	public static final StreamCodec<RegistryFriendlyByteBuf, AssignBedPayload> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT,
					AssignBedPayload::entityId,
					BlockPos.STREAM_CODEC,
					AssignBedPayload::pos,
					AssignBedPayload::new
			);

	@Override
	public Type<AssignBedPayload> type() {
		return TYPE;
	}

	public static void handle(AssignBedPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) {
				return;
			}

			// The id is untrusted client input, so anything that is not a companion is ignored
			// silently.
			if (!(player.serverLevel().getEntity(payload.entityId()) instanceof CompanionEntity companion)) {
				return;
			}

			// Only one who has actually travelled with her may give her a bed, and only
			// within twelve blocks of her.
			if (!companion.hasTravelledWith(player) || companion.distanceToSqr(player) > 144) {
				return;
			}

			// setBed decides whether the position is acceptable; this handler only relays the
			// result to the player.
			boolean took = companion.setBed(player.serverLevel(), payload.pos());
			player.displayClientMessage(
					Component.literal(took
									? "That bed is hers now."
									: "That won't do — it must be a free bed inside her home.")
							.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
					true
			);
		});
	}
}
