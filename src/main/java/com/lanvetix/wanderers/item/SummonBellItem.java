package com.lanvetix.wanderers.item;

import com.lanvetix.wanderers.client.SummonBellScreen;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Summon Bell. Used, it asks how to ring: the choice is made on the bell screen, and the
 * ring itself is the screen's payload, which the server only honours while the bell is held.
 */
public class SummonBellItem extends Item {

    public SummonBellItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen is the client's; SummonBellScreen is only reached on that side.
        if (level.isClientSide()) SummonBellScreen.open();
        return InteractionResultHolder.success(stack);
    }
}
