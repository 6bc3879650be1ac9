// Stand-in for Minecraft's SwordItem, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/** A sword: sweeps, and in the main hand adds 3 + its tier's bonus to attack damage (attack speed 1.6). */
public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Properties properties) {
        super(tier, properties.component(DataComponents.ATTRIBUTE_MODIFIERS, attributes(3 + tier.getAttackDamageBonus(), -2.4)));
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.SWORD_SWEEP; }
}
