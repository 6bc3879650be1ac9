/*
 * Builds, encodes and applies a server-to-client snapshot of the home bases HomeBaseStore lists
 * for one player. sendTo is the server entry point: it reads the store and CompanionProgress from
 * the player's level, turns each base into a Row with its resident ids as strings, and sends the
 * list with an open flag. On the client, handle passes the rows and the flag to
 * HomeBaseCache.update on the main thread. The encoder and decoder must walk the fields in the
 * same fixed order.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.HomeBaseCache;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.home.HomeBaseStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The ledger's open book. S2C: the caller's own bases, name and bounds, with who rests there.
 *
 * <p>Bounds travel as {@code halfX}/{@code halfZ}.
 */
public record HomeBaseListPayload(boolean open, List<Row> bases) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HomeBaseListPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "home_base_list"));

    /**
     * Wire layout: the open flag, a var-int row count, then per row the id, name, dimension,
     * centre x/y/z as fixed four-byte ints, halfX and halfZ as var-ints, the owned flag, and a
     * var-int resident count followed by each resident string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HomeBaseListPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                buf.writeBoolean(payload.open());
                buf.writeVarInt(payload.bases().size());
                for (Row r : payload.bases()) {
                    buf.writeVarInt(r.id());
                    buf.writeUtf(r.name());
                    buf.writeUtf(r.dimension());
                    // Coordinates use writeInt rather than var-int because they can be negative,
                    // and a var-int spends five bytes on any negative value.
                    buf.writeInt(r.x());
                    buf.writeInt(r.y());
                    buf.writeInt(r.z());
                    buf.writeVarInt(r.halfX());
                    buf.writeVarInt(r.halfZ());
                    buf.writeBoolean(r.owned());
                    buf.writeVarInt(r.residents().size());
                    for (String resident : r.residents()) buf.writeUtf(resident);
                }
            }, buf -> {
                boolean open = buf.readBoolean();
                int count = buf.readVarInt();
                // The count read from the wire sizes the list up front; a zero count yields an
                // empty list and no rows are read.
                List<Row> rows = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    int id = buf.readVarInt();
                    String name = buf.readUtf();
                    String dimension = buf.readUtf();
                    int x = buf.readInt();
                    int y = buf.readInt();
                    int z = buf.readInt();
                    int halfX = buf.readVarInt();
                    int halfZ = buf.readVarInt();
                    boolean owned = buf.readBoolean();
                    int residentCount = buf.readVarInt();
                    List<String> residents = new ArrayList<>(residentCount);
                    for (int r = 0; r < residentCount; r++) residents.add(buf.readUtf());
                    rows.add(new Row(id, name, dimension, x, y, z, halfX, halfZ, owned, residents));
                }
                return new HomeBaseListPayload(open, rows);
            });

    @Override
    public CustomPacketPayload.Type<HomeBaseListPayload> type() {
        return TYPE;
    }

    /** Sends the player's bases, if their client has this channel. */
    public static void sendTo(ServerPlayer player, boolean open) {
        // Returns without sending if the player has no connection or their client did not register
        // this payload type, so such clients are never sent it.
        if (player.connection == null || !player.connection.hasChannel(TYPE)) return;

        HomeBaseStore store = HomeBaseStore.get(player.serverLevel());
        CompanionProgress progress = CompanionProgress.get(player.serverLevel());
        List<Row> rows = new ArrayList<>();
        for (HomeBase b : store.ownedBy(player.getUUID())) {
            List<String> residents = new ArrayList<>();
            // Resident ids are flattened with toString, so the client only ever sees them as text.
            for (var companionId : progress.residentsOf(b.id())) residents.add(companionId.toString());
            rows.add(new Row(b.id(), b.name(), b.dimension(), b.center().getX(), b.center().getY(), b.center().getZ(),
                    b.halfX(), b.halfZ(), b.owner().equals(player.getUUID()), residents));
        }
        PacketDistributor.sendToPlayer(player, new HomeBaseListPayload(open, rows));
    }

    public static void handle(HomeBaseListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> HomeBaseCache.update(payload.bases(), payload.open()));
    }

    /** One entry of the ledger's page. No {@code owner} ever leaves the server. */
    public record Row(
            int id,
            String name,
            String dimension,
            int x,
            int y,
            int z,
            int halfX,
            int halfZ,
            boolean owned,
            List<String> residents
    ) {

        /** The larger of the two half-extents. */
        public int radius() {
            // For halfX 5 and halfZ 8 this returns 8.
            return Math.max(halfX, halfZ);
        }

        public String size() {
            // Full width and depth in blocks: a half-extent of 3 spans the centre plus 3 either
            // side, giving 2 * 3 + 1 = 7.
            return (2 * halfX + 1) + " × " + (2 * halfZ + 1);
        }
    }
}
