// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets, written from the mod's calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(LootContextParams.ORIGIN));

    private LootContextParamSets() {}
}
