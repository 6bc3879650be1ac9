// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParams, written from the mod's calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
