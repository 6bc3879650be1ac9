// Stand-in for Minecraft's ShieldItem, written from the mod's calls.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/** A shield: raised to block. */
public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties); }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.SHIELD_BLOCK; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }
}
