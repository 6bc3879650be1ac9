package com.lanvetix.wanderers.item;

import com.lanvetix.wanderers.companion.AstrolabeVfx;
import com.lanvetix.wanderers.companion.CompanionColors;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.WandererArrival;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Astrolabe. Held aloft, it points towards the nearest Wanderer; if there is
 * none to point at, using it calls one through into the world.
 */
public class AstrolabeItem extends Item {

    /** Effectively endless — the use lasts until it is released or stopped. */
    private static final int USE_DURATION = 72000;

    /** Within this, the Wanderer counts as already beside you. */
    private static final double ARRIVED_RANGE = 48.0;

    /** How often the distance line is re-read while it's held. */
    private static final int READOUT_INTERVAL = 10;

    public AstrolabeItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPYGLASS; // held aloft, the way one reads the sky through it
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);

        // Only the server decides whether to point or to call someone through; the client skips
        // straight to holding the item aloft, so both sides begin the same use animation.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            WandererArrival.Crossing here = WandererArrival.nearest(server, serverPlayer);
            if (here == null) {
                // No one is near enough to point at — try to pull someone through instead.

                // Hold onto the cooldown
                long onCooldown = WandererArrival.crossingCooldownLeft(server);
                // A positive remainder means the way is still shut. The message goes to chat
                // rather than the action bar, and the use fails without starting the hold.
                if (onCooldown > 0) {
                    player.displayClientMessage(
                            Component.literal("The astrolabe turns, and finds nothing. The way will not open for another " + describe(onCooldown) + ".")
                                    .withStyle(ChatFormatting.GRAY), false);
                    return InteractionResultHolder.fail(held);
                }

                ResourceLocation called = WandererArrival.callThrough(server, serverPlayer);
                // A null from callThrough means no Wanderer could be brought in. That is reported
                // on the action bar and the use ends there.
                if (called == null) {
                    player.displayClientMessage(
                            Component.literal("The astrolabe is still. There is no one left to find.")
                                    .withStyle(ChatFormatting.GRAY), true);
                    return InteractionResultHolder.fail(held);
                }
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.6f);
                player.displayClientMessage(
                        Component.literal("Something tears, far away. Someone has fallen into this world.")
                                .withStyle(ChatFormatting.AQUA), false);
                // No return: fall through to begin holding it aloft.
            }
        }

        // Reached when someone is already near, after a successful call-through, and always on the
        // client side.
        level.playSound(null, player.blockPosition(), SoundEvents.SPYGLASS_USE, SoundSource.PLAYERS, 0.6f, 1.4f);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(held);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) {
            return;
        }

        // Re-read every tick so the stream and the readout follow the nearest Wanderer as it or
        // the player moves. Once none is found, the hold is ended.
        WandererArrival.Crossing here = WandererArrival.nearest(server, player);
        if (here == null) {
            // No one to point at — the relic finds nothing to read.
            player.stopUsingItem();
            return;
        }

        int colour = CompanionColors.of(here.id());
        // This counts up from 0, because remainingUseDuration starts at USE_DURATION and falls by
        // one each tick.
        int elapsed = USE_DURATION - remainingUseDuration;

        // A stream from the player towards the Wanderer.
        AstrolabeVfx.stream(player, Vec3.atCenterOf(here.where()), colour, elapsed);

        // And how far off they are, refreshed for as long as it's held aloft.
        if (elapsed % READOUT_INTERVAL == 0) {
            // The action-bar line is rewritten once every READOUT_INTERVAL ticks (ticks 0, 10, 20
            // and so on), not on every tick.
            player.displayClientMessage(read(here, colour), true);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.isClientSide() && entity instanceof Player player) {
            level.playSound(null, player.blockPosition(), SoundEvents.SPYGLASS_STOP_USING, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
    }

    /** What the relic reads out, while it's pointed. */
    private static Component read(WandererArrival.Crossing here, int colour) {
        Component who = Component.literal(CompanionNames.familiar(here.id()))
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(colour)));
        // At or inside ARRIVED_RANGE, only "close by" is shown. Beyond it, the distance is rounded
        // to whole blocks, so 60.4 reads "60 blocks away".
        if (here.distance() <= ARRIVED_RANGE) {
            return Component.literal("").append(who).append(Component.literal(" — close by").withStyle(ChatFormatting.GRAY));
        }
        return Component.literal("").append(who)
                .append(Component.literal(" — " + Math.round(here.distance()) + " blocks away").withStyle(ChatFormatting.GRAY));
    }

    private static String describe(long ticks) {
        // 24000 ticks make one in-game day and 1200 ticks make one minute. 30000 ticks reads "1
        // day" and 2500 reads "2 minutes". Anything under a minute still shows as "1 minute", so a
        // cooldown never reads as zero.
        long days = ticks / 24000L;
        if (days >= 1) return days + (days == 1 ? " day" : " days");
        long minutes = Math.max(1L, ticks / 1200L);
        return minutes + (minutes == 1 ? " minute" : " minutes");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.wanderers.astrolabe.desc").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.wanderers.astrolabe.desc2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
