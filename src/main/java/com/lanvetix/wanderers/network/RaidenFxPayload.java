/*
 * Carries a visual effect from the server to every client tracking an entity, and hands the
 * decoded record whole to RaidenFx on the client's main thread. Server code calls send with the
 * entity to broadcast around, a kind code, a position, a yaw, a size and a variant. The record is
 * written field by field and rebuilt in the same order on arrival.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.fx.RaidenFx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RaidenFxPayload(byte kind, int entity, double x, double y, double z, float yaw, float size, byte variant)
        implements CustomPacketPayload {

    /**
     * These are the codes for kind. Each is sent as a single signed byte, so any code added here
     * must stay within -128 to 127.
     */
    public static final byte EYE_STRIKE = 0;
    public static final byte MUSOU_CUT = 1;
    public static final byte MUSOU_CROSS = 2;
    public static final byte MUSOU_CHARGE = 3;
    public static final byte MUSOU_RETURN = 4;
    public static final byte SKILL_CAST = 5;
    public static final byte ULT_CAST = 6;
    public static final byte PUPPET_SWAP = 7;
    public static final byte PUPPET_BLAST = 8;
    public static final byte PUPPET_MARK = 9;
    public static final byte PUPPET_HANDS = 10;
    public static final byte PUPPET_ULT = 11;
    public static final byte BLINK_OUT = 12;
    public static final byte BLINK_IN = 13;
    public static final byte GUARD_ON = 14;
    public static final byte GUARD_HIT = 15;
    public static final byte COUNTER = 16;
    public static final byte RUSH = 17;

    public static final byte BLADE = 18;
    public static final byte BLADE_FLY = 19;
    public static final Type<RaidenFxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "raiden_fx"));

    /**
     * The fixed wire order is: the kind byte, the entity id as a VarInt, three doubles for the
     * position, the yaw and size floats, then the variant byte. The reader below must follow
     * exactly the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RaidenFxPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeByte(p.kind());
            buf.writeVarInt(p.entity());
            buf.writeDouble(p.x());
            buf.writeDouble(p.y());
            buf.writeDouble(p.z());
            buf.writeFloat(p.yaw());
            buf.writeFloat(p.size());
            buf.writeByte(p.variant());
        },
        buf -> new RaidenFxPayload(buf.readByte(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
            buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readByte())
    );

    @Override
    public Type<RaidenFxPayload> type() {
        return TYPE;
    }

    public static void handle(RaidenFxPayload p, IPayloadContext context) {
        context.enqueueWork(() -> RaidenFx.receive(p));
    }

    /**
     * Shorthand for the usual case, where the effect belongs to the same entity it is broadcast
     * around; that entity's own id is passed as the target.
     */
    public static void send(net.minecraft.world.entity.Entity around, byte kind, Vec3 at, float yaw, float size, int variant) {
        send(around, around.getId(), kind, at, yaw, size, variant);
    }

    /** Sends to everyone tracking {@code around}; {@code entity} may name another entity, and {@code variant} is cut to a byte. */
    public static void send(net.minecraft.world.entity.Entity around, int entity, byte kind, Vec3 at, float yaw, float size,
                            int variant) {
        // The tracking-and-self call also reaches around itself when it is a player. The cast
        // keeps only the low eight bits of variant, so 300 arrives as 44 and 200 arrives as -56.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(around,
            new RaidenFxPayload(kind, entity, at.x, at.y, at.z, yaw, size, (byte) variant));
    }
}
