/*
 * Handles a client's request to ring the summoning bell on the server. The handler runs as queued
 * work on the server thread and first checks that the sender still holds a bell and that the
 * bell's item cooldown has run out. It then passes the chosen mode to CompanionSummon.ring, which
 * returns how many companions heard it. The cooldown is applied right after ringing. The count
 * picks the feedback: a gray action-bar line alone for zero, or a sound plus a gold line
 * otherwise.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.party.CompanionSummon;
import com.lanvetix.wanderers.registry.ModItems;
import com.lanvetix.wanderers.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client rang the summoning bell. The server owns everything that matters -
 * who hears it (see `CompanionSummon`) and the cooldown - re-checked here
 * because the client is never trusted.
 */
public record SummonBellPayload(boolean followingOnly) implements CustomPacketPayload {

    public static final Type<SummonBellPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("wanderers", "summon_bell"));
    /**
     * The wire form is one boolean: true asks for FOLLOWING mode, false for ALL.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SummonBellPayload> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.BOOL, SummonBellPayload::followingOnly, SummonBellPayload::new);

    /** 15s - the bell carries far, but not for free. */
    private static final int COOLDOWN_TICKS = 300;

    @Override
    public Type<SummonBellPayload> type() {
        return TYPE;
    }

    public static void handle(SummonBellPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // Must still be holding one in either hand.
            if (!(player.getMainHandItem().is(ModItems.SUMMON_BELL.get())
                    || player.getOffhandItem().is(ModItems.SUMMON_BELL.get()))) return;
            // The cooldown is keyed on the bell item, so every bell the player carries shares it.
            if (player.getCooldowns().isOnCooldown(ModItems.SUMMON_BELL.get())) return;

            CompanionSummon.Mode mode = payload.followingOnly()
                ? CompanionSummon.Mode.FOLLOWING : CompanionSummon.Mode.ALL;
            int heard = CompanionSummon.ring(player, mode);
            // Set even when heard is 0, so ringing with nobody in range still costs the full 300
            // ticks.
            player.getCooldowns().addCooldown(ModItems.SUMMON_BELL.get(), COOLDOWN_TICKS);

            // No sound plays on this path, and passing true sends the text to the sender's action
            // bar, not chat.
            if (heard == 0) {
                player.displayClientMessage(Component.literal("The bell rings out. Nobody is there to hear it.")
                    .withStyle(ChatFormatting.GRAY), true);
                return;
            }

            // A null player here means the sound goes to every nearby client, the ringer included.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.ITEM_SUMMON_BELL.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
            // With heard at 3 this reads "The bell carries. 3 are coming."
            player.displayClientMessage(Component.literal(
                heard == 1 ? "The bell carries. Someone is coming." : "The bell carries. " + heard + " are coming.")
                .withStyle(ChatFormatting.GOLD), true);
        });
    }
}
