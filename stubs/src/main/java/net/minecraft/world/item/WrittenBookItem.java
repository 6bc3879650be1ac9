// Stand-in for Minecraft's WrittenBookItem, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A signed book: using it opens it for reading. */
public class WrittenBookItem extends Item {
    public WrittenBookItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        player.openItemGui(stack, hand);
        return level.isClientSide() ? InteractionResultHolder.success(stack) : InteractionResultHolder.consume(stack);
    }
}
