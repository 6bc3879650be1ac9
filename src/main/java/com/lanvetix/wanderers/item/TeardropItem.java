package com.lanvetix.wanderers.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Teardrop of the Moon, the siege's reward. Held up, it grants the Moon's blessing (see
 * {@link MoonBlessing}), which a sleeper needs to dream the way back. It is a relic, not a
 * potion: it stays in the hand, and a blessing already running is not renewed.
 */
public class TeardropItem extends Item {

    public TeardropItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) MoonBlessing.grant(sp);
        return InteractionResultHolder.success(stack);
    }
}
