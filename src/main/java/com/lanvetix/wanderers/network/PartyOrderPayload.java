package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.WarDeclarations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: a party-wide order, covering every companion within earshot.
 *
 * <p>The server picks who actually hears it (every living, standing companion the player owns, within
 * {@link #EARSHOT} of them) rather than trusting the client to name targets.
 */
public record PartyOrderPayload(int order) implements CustomPacketPayload {

    /** How far from the player a companion can be, and still be part of the party the order reaches. */
    private static final double EARSHOT = 48.0;

    /** Ticks a player must wait between orders. */
    private static final int ORDER_COOLDOWN = 4;

    /**
     * Holds the tick from which each player may give the next order. It is only touched inside
     * enqueued work, so one thread uses it.
     */
    private static final Map<UUID, Long> NEXT_ORDER = new HashMap<>();

    /**
     * The client sends each constant's ordinal, so reordering or inserting constants changes what
     * existing numbers mean.
     */
    public enum Order {
        REGROUP, WAIT, RELAX, FOLLOW, DISMISS, POLICY_NEXT
    }

    /** The policies the ring cycles through, and in which order. */
    private static final AttackPolicy[] POLICY_CYCLE = {
        AttackPolicy.PASSIVE, AttackPolicy.DEFEND, AttackPolicy.HOSTILES, AttackPolicy.BOTH
    };
    /**
     * Cached because values() returns a fresh copy on every call.
     */
    private static final Order[] ORDERS = Order.values();

    public static final Type<PartyOrderPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "party_order"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartyOrderPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, PartyOrderPayload::order,
        PartyOrderPayload::new
    );

    @Override
    public Type<PartyOrderPayload> type() {
        return TYPE;
    }

    public static void handle(PartyOrderPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            // Out-of-range ordinals are dropped before they can index ORDERS.
            if (payload.order() < 0 || payload.order() >= ORDERS.length) {
                return;
            }

            long now = level.getGameTime();
            Long ready = NEXT_ORDER.get(player.getUUID());
            if (ready != null) {
                // Further out than the cooldown means the game clock went backwards, not a busy party.
                if (ready - now > ORDER_COOLDOWN) {
                    NEXT_ORDER.remove(player.getUUID());
                } else if (now < ready) {
                    return;
                }
            }
            // With a cooldown of 4, an order accepted at tick 100 stores 104. Orders at ticks 101
            // to 103 are ignored, and the next one is accepted from tick 104.
            NEXT_ORDER.put(player.getUUID(), now + ORDER_COOLDOWN);

            Order order = ORDERS[payload.order()];
            // inflate gives a cube whose corners lie about 83 blocks away, so the filter repeats
            // the check as a true 48-block radius.
            List<CompanionEntity> party = new ArrayList<>(level.getEntitiesOfClass(CompanionEntity.class,
                player.getBoundingBox().inflate(EARSHOT),
                c -> c.isAlive() && !c.isDowned() && c.belongsTo(player)
                    && c.distanceToSqr(player) <= EARSHOT * EARSHOT));

            // The cooldown is already spent here, even when nobody is in range.
            if (party.isEmpty()) {
                player.displayClientMessage(Component.literal("Nobody is close enough to hear you.")
                    .withStyle(ChatFormatting.GRAY), true);
                return;
            }

            if (order == Order.POLICY_NEXT) {
                // A party gets one posture, never a different one per companion. Whoever is nearest you
                // decides the step, so the whole party lands on the same one.
                CompanionEntity nearest = party.stream()
                    .min(Comparator.comparingDouble(c -> c.distanceToSqr(player)))
                    .get();
                // indexOf gives -1 for a policy outside the cycle, so (-1 + 1) % 4 = 0 restarts at
                // PASSIVE. BOTH sits at index 3 and wraps the same way: (3 + 1) % 4 = 0.
                int at = Arrays.asList(POLICY_CYCLE).indexOf(nearest.getAttackPolicy());
                AttackPolicy next = POLICY_CYCLE[(at + 1) % POLICY_CYCLE.length];

                for (CompanionEntity companion : party) {
                    companion.setAttackPolicy(next);
                }
                // The count is shown only when more than one companion heard the order.
                String who = party.size() == 1 ? "" : " (" + party.size() + ")";
                player.displayClientMessage(Component.literal("\u2694 " + next.label + who)
                    .withStyle(ChatFormatting.GOLD), true);
                return;
            }

            for (CompanionEntity companion : party) {
                apply(companion, order, player);
            }
            player.displayClientMessage(describe(order, party.size()), true);
        });
    }

    /**
     * Applies every order except POLICY_NEXT to a single companion.
     */
    private static void apply(CompanionEntity companion, Order order, ServerPlayer player) {
        switch (order) {
            case REGROUP -> {
                // Drop every target and grudge, follow again, and call off the player's declared wars.
                companion.setTarget(null);
                companion.setLastHurtByMob(null);
                companion.setCommandMode(CommandMode.FOLLOW);
                companion.forgetFeuds();
                // This runs once per companion, so a party of three calls off the same player's
                // wars three times.
                WarDeclarations.callOff(player.getUUID());
            }
            case WAIT -> companion.setCommandMode(CommandMode.STAY);
            case RELAX -> companion.setCommandMode(CommandMode.RELAX);
            case FOLLOW -> companion.setCommandMode(CommandMode.FOLLOW);
            case DISMISS -> companion.dismiss();
            case POLICY_NEXT -> {
                // Handled in handle(): the step is chosen once for the party, not per companion.
            }
        }
    }

    /**
     * Never reached for POLICY_NEXT from handle(), which builds its own message for that order.
     */
    private static Component describe(Order order, int count) {
        String who = count == 1 ? "" : " (" + count + ")";
        return switch (order) {
            case REGROUP -> Component.literal("\u00ab Regroup on me" + who).withStyle(ChatFormatting.GOLD);
            case WAIT -> Component.literal("\u25a0 Wait here" + who).withStyle(ChatFormatting.GOLD);
            case RELAX -> Component.literal("~ Rest here" + who).withStyle(ChatFormatting.GOLD);
            case FOLLOW -> Component.literal("\u00bb With me" + who).withStyle(ChatFormatting.GOLD);
            case DISMISS -> Component.literal("Parted ways" + who).withStyle(ChatFormatting.GRAY);
            case POLICY_NEXT -> Component.literal("\u2694" + who).withStyle(ChatFormatting.GOLD);
        };
    }
}
