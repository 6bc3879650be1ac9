package com.lanvetix.wanderers.item;

import com.lanvetix.wanderers.network.HomeBaseListPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Home Ledger. Opened, it shows the player's homes: the server sends the list with the
 * open flag set, and the client opens the ledger on it.
 */
public class HomeLedgerItem extends Item {

    public HomeLedgerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The list lives on the server, so only the server answers; the client just swings.
        if (player instanceof ServerPlayer sp) HomeBaseListPayload.sendTo(sp, true);
        return InteractionResultHolder.success(stack);
    }
}
