// Stand-in for NeoForge's net.neoforged.neoforge.common.ItemAbilities, written from the mod's calls.
package net.neoforged.neoforge.common;

/** The item abilities the mod asks about; swords sweep, shields block. */
public final class ItemAbilities {
    public static final ItemAbility SWORD_SWEEP = ItemAbility.get("sword_sweep");
    public static final ItemAbility SHIELD_BLOCK = ItemAbility.get("shield_block");

    private ItemAbilities() {}
}
