/*
 * Carries a reaction effect from the server and passes the decoded record to ReactionHqFx on the
 * client's main thread. Each field is written and read back in one fixed order.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.fx.hq.ReactionHqFx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: an HQ reaction effect. The entity id travels offset by one so that -1 fits a VarInt.
 */
public record ReactionFxPayload(byte kind, int entityId, double x, double y, double z, byte element,
                                byte flags, float param) implements CustomPacketPayload {

    public static final Type<ReactionFxPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "reaction_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ReactionFxPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            // With the offset, -1 goes out as 0 in a single byte instead of five, and id 41 is
            // sent as 42 and read back as 41. Integer.MAX_VALUE wraps to MIN_VALUE on write, and
            // the subtraction on read wraps it back.
            buf.writeByte(p.kind()); buf.writeVarInt(p.entityId() + 1);
            buf.writeDouble(p.x()); buf.writeDouble(p.y()); buf.writeDouble(p.z());
            // element and flags take one byte each and param takes four, matching the reads below
            // in the same order.
            buf.writeByte(p.element()); buf.writeByte(p.flags()); buf.writeFloat(p.param());
        },
        buf -> new ReactionFxPayload(buf.readByte(), buf.readVarInt() - 1,
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readByte(), buf.readByte(), buf.readFloat())
    );

    @Override
    public Type<ReactionFxPayload> type() {
        return TYPE;
    }

    public static void handle(ReactionFxPayload p, IPayloadContext context) {
        context.enqueueWork(() -> ReactionHqFx.receive(p));
    }
}
