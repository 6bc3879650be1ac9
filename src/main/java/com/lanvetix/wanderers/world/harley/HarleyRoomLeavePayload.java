/*
 * Carries a leave request with no data: the codec writes no bytes and decodes to the shared
 * instance, and the handler calls HarleyRoom.leave for the sending player on the main thread.
 */
package com.lanvetix.wanderers.world.harley;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HarleyRoomLeavePayload() implements CustomPacketPayload {
    public static final HarleyRoomLeavePayload INSTANCE = new HarleyRoomLeavePayload();
    public static final Type<HarleyRoomLeavePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "harley_room_leave"));
    /**
     * Decoding always yields INSTANCE.
     */
    public static final StreamCodec<ByteBuf, HarleyRoomLeavePayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override public Type<HarleyRoomLeavePayload> type() { return TYPE; }

    public static void handle(HarleyRoomLeavePayload payload, IPayloadContext context) {
        // Queued so leave runs on the main game thread instead of the network thread.
        context.enqueueWork(() -> {
            // A non-server player, as on a client, is skipped.
            if (context.player() instanceof ServerPlayer player) HarleyRoom.leave(player);
        });
    }
}
