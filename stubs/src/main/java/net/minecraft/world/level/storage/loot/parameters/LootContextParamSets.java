// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSets, written from the mod's calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
