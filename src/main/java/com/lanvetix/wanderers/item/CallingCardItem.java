package com.lanvetix.wanderers.item;

import com.lanvetix.wanderers.companion.mercenary.CallingCard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Harley's calling card. Used, it sends for her; {@link CallingCard#send} decides whether
 * anyone answers and tells the player. The card is kept for the next job.
 */
public class CallingCardItem extends Item {

    public CallingCardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) CallingCard.send(sp);
        return InteractionResultHolder.success(stack);
    }
}
