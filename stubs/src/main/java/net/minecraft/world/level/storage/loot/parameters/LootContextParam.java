// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParam, written from the mod's calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/** A named, typed value a loot roll may use. */
public record LootContextParam<T>(ResourceLocation name) {}
