// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet, written from the mod's calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** Which parameters a kind of loot roll requires. */
public record LootContextParamSet(Set<LootContextParam<?>> required) {}
