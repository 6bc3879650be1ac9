// Stand-in for Minecraft's EnchantmentHelper, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Answers from the enchantments component of the stacks an entity wears. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    private static final ResourceLocation PROTECTION = ResourceLocation.withDefaultNamespace("protection");
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public static int getItemEnchantmentLevel(ResourceLocation enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    /** Protection points from worn armor: one per level of Protection on each piece. */
    public static float getDamageProtection(ServerLevel level, LivingEntity entity, DamageSource source) {
        float total = 0;
        for (EquipmentSlot slot : ARMOR) total += getItemEnchantmentLevel(PROTECTION, entity.getItemBySlot(slot));
        return total;
    }
}
