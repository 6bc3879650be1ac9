// Stand-in for net.neoforged.neoforge.common.ItemAbilities, written from the mod's calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
}
