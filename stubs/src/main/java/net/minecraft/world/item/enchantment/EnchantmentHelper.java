// Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper, written from the mod's calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
