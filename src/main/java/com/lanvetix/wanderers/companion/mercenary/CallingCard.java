package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.WandererArrival;
import com.lanvetix.wanderers.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The calling card: handed out once per player, it lets the player send for
 * Harley. A call is stored as the day number in {@link MercData}; on a later
 * morning she arrives near the caller through {@link WandererArrival}.
 */
@EventBusSubscriber(modid = "wanderers")
public final class CallingCard {
    private CallingCard() {}

    /** Ring around the caller in which a summoned Harley arrives. */
    private static final int MIN_DIST = 24;
    private static final int MAX_DIST = 32;
    /** Day time at which the morning ends and calls wait for the next one. */
    private static final long MORNING_END = 4_000L;

    /** Give the card, once per player. */
    public static void giveOnce(ServerPlayer player) {
        var ledger = MercData.get(player.serverLevel()).ledger(player.getUUID());
        // The flag persists in MercData, so the card is never handed out again, even if the player
        // loses it.
        if (ledger.hasCard) return;
        ledger.hasCard = true;
        MercData.get(player.serverLevel()).setDirty();
        ItemStack card = new ItemStack(ModItems.CALLING_CARD.get());
        // A full inventory drops the card at the player instead of losing it.
        if (!player.getInventory().add(card)) player.drop(card, false);
        Mercenary.tell(player, "Harley flicks you a card: a jester's grin and \"HQ\". "
                + "\"For when ya need a professional.\"", ChatFormatting.LIGHT_PURPLE);
    }

    /** Send for Harley: records today's day number, unless she is recruited,
     *  on a job, or already called by this player. */
    public static void send(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        CompanionProgress progress = CompanionProgress.get(level);
        if (progress.stage(Mercenary.HARLEY) == RecruitStage.RECRUITED) {
            Mercenary.tell(player, "Nobody comes. Harley is travelling with someone these days.",
                    ChatFormatting.GRAY);
            return;
        }
        // Only one job can be active at a time, whoever hired her.
        if (MercData.get(level).active() != null) {
            Mercenary.tell(player, "Nobody comes. Harley is on a job.", ChatFormatting.GRAY);
            return;
        }
        var ledger = MercData.get(player.serverLevel()).ledger(player.getUUID());
        // A negative callDay means no call is pending; the sweep resets it to -1.
        if (ledger.callDay >= 0) {
            Mercenary.tell(player, "You already sent for her. She comes in the morning.", ChatFormatting.GRAY);
            return;
        }
        // The day is counted on the overworld clock, whatever dimension the caller is in. A day
        // time of 50_000 gives day 2.
        ledger.callDay = level.getServer().overworld().getDayTime() / 24_000L;
        MercData.get(player.serverLevel()).setDirty();
        Mercenary.tell(player, "You leave the card where she will find it. She'll come by in the morning.",
                ChatFormatting.LIGHT_PURPLE);
    }

    // ===== the sweep: every 100 ticks, answer calls from earlier days
    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 100 ticks, about five seconds.
        if (server.getTickCount() % 100 != 0) return;
        ServerLevel overworld = server.overworld();
        long dayTime = overworld.getDayTime();
        long day = dayTime / 24_000L;
        // Calls are only answered in the morning; pending ones wait for it.
        if (dayTime % 24_000L >= MORNING_END) return;
        MercData data = MercData.get(overworld);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var ledger = data.ledger(player.getUUID());
            // A call made this morning waits for the next morning. Outside the overworld the call
            // stays pending until the player returns.
            if (ledger.callDay < 0 || day <= ledger.callDay) continue;
            if (player.level().dimension() != Level.OVERWORLD) continue;
            // The call is cleared before the checks below, so a call that finds her recruited,
            // busy or unregistered is dropped, not retried.
            ledger.callDay = -1;
            data.setDirty();
            CompanionProfile harley = CompanionRegistry.get(Mercenary.HARLEY).orElse(null);
            if (harley == null) continue;
            // She may have been recruited or taken a job since the call.
            if (CompanionProgress.get(overworld).stage(Mercenary.HARLEY) == RecruitStage.RECRUITED
                    || data.active() != null) {
                continue;
            }
            // A failed summon sends no message, and the call is already spent.
            if (WandererArrival.summonNear(overworld, harley, player.blockPosition(), MIN_DIST, MAX_DIST) != null) {
                Mercenary.tell(player, "Someone whistles, not far off. Harley answered your card.",
                        ChatFormatting.LIGHT_PURPLE);
            }
        }
    }
}
