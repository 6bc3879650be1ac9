package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.home.HomeBaseStore;
import com.lanvetix.wanderers.companion.home.RoomFinder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A ledger edit. One packet, a verb first, then the base it targets and a text or value argument.
 * Every action runs on the server for the sending player's own UUID.
 */
public record HomeBaseActionPayload(int action, int baseId, String text, int value) implements CustomPacketPayload {

    /** Trace the room around the player and create a base there. */
    public static final int CREATE_HERE = 0;
    /** Strike an entry and evict its residents. */
    public static final int DELETE = 1;
    /** {@code text} carries the new name. */
    public static final int RENAME = 2;
    /** {@code value} carries the new radius. */
    public static final int GROW = 3;
    /** Re-trace the room the caller stands in and take those bounds. */
    public static final int FIT_WALLS = 4;

    public static final CustomPacketPayload.Type<HomeBaseActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "home_base_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HomeBaseActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HomeBaseActionPayload::action,
            ByteBufCodecs.VAR_INT, HomeBaseActionPayload::baseId,
            ByteBufCodecs.STRING_UTF8, HomeBaseActionPayload::text,
            ByteBufCodecs.VAR_INT, HomeBaseActionPayload::value,
            HomeBaseActionPayload::new);

    @Override
    public CustomPacketPayload.Type<HomeBaseActionPayload> type() {
        return TYPE;
    }

    /**
     * Every branch acts under the sender's own UUID, so a baseId that belongs to someone else is
     * handed to the store with the wrong owner.
     */
    public static void handle(HomeBaseActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            HomeBaseStore store = HomeBaseStore.get(player.serverLevel());
            switch (payload.action()) {
                case CREATE_HERE -> {
                    // Trace the walls; without a room, fall back to a square of the given radius.
                    RoomFinder.Room room = RoomFinder.trace(player.serverLevel(), player.blockPosition());
                    // A value of zero or below means "not given"; 16 is used, so a room with no
                    // walls still gets a 33 × 33 square.
                    int fallback = payload.value() <= 0 ? 16 : payload.value();
                    // A traced room wins over the radius; the radius only matters when no walls
                    // are found.
                    store.create(
                            player.getUUID(),
                            sanitise(payload.text()),
                            player.level().dimension().location().toString(),
                            room != null ? room.center() : player.blockPosition(),
                            room != null ? room.halfX() : fallback,
                            room != null ? room.halfZ() : fallback);

                    // Report whether walls were found.
                    tell(player, room);
                }
                case DELETE -> {
                    // Residents are evicted only when the store reports a removal, so a failed or
                    // foreign delete leaves them in place.
                    if (store.remove(payload.baseId(), player.getUUID())) {
                        // Evict every companion living there.
                        CompanionProgress.get(player.serverLevel()).evictAllFrom(payload.baseId());
                    }
                }
                case RENAME -> store.rename(payload.baseId(), player.getUUID(), sanitise(payload.text()));
                case GROW -> {
                    store.grow(payload.baseId(), player.getUUID(), payload.value());
                }
                case FIT_WALLS -> {
                    // Unlike CREATE_HERE, finding no walls here changes nothing, and the player is
                    // still told why.
                    RoomFinder.Room room = RoomFinder.trace(player.serverLevel(), player.blockPosition());
                    if (room != null) {
                        store.refit(payload.baseId(), player.getUUID(), room.center(), room.halfX(), room.halfZ());
                    }
                    tell(player, room);
                }
                // Unknown verbs do nothing, but the list is still sent back below.
                default -> {
                }
            }

            // Send the updated list back.
            HomeBaseListPayload.sendTo(player, false);
        });
    }

    /**
     * A null room means the trace found no walls; the message then tells the player how to try
     * again.
     */
    private static void tell(ServerPlayer player, RoomFinder.Room room) {
        Component message = room != null
                ? Component.literal("The ledger traces the walls — " + room.width() + " × " + room.depth() + ".")
                        .withStyle(ChatFormatting.GOLD)
                : Component.literal("The ledger finds no walls here. Set the radius by hand, or stand inside and try again.")
                        .withStyle(ChatFormatting.GRAY);
        player.displayClientMessage(message, false);
    }

    /** Trims the name, defaults to "Home" when blank and caps it at 24 characters. */
    private static String sanitise(String name) {
        // Null becomes empty, so blank and missing names both become "Home".
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isBlank()) return "Home";
        // Trimmed before cutting, so "  Hall  " stays "Hall" rather than using its padding up the
        // 24 characters.
        return trimmed.length() > 24 ? trimmed.substring(0, 24) : trimmed;
    }
}
