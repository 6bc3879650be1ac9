/*
 * Checks what loading the mod leaves in a running game. Each living entity type can be summoned at
 * full health, the astrolabe sits in a creative tab, and a natural companion spawn is refused on
 * water. The companion_released condition, parsed from JSON, passes for one companion profile and
 * fails for another.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** J1, J2: what loading the mod leaves in the game. */
class StartJobsTest extends Play {
    @Test
    void everyLivingTypeSummonsWithItsAttributes() {
        // Each type is summoned 20 blocks along +z, and its entities row must show current health
        // equal to max with one decimal. The backreference \1 enforces that, so "health 24.0/24.0"
        // matches and "health 12.0/24.0" does not.
        String[] living = {"companion", "bake_kurage", "ultimate_halo", "teardrop", "corrupted_teardrop", "corrupt_zombie",
                "hypostasis_anemo", "corrupted_boss", "dream_shade"};
        for (String type : living) {
            String out = play("/summon wanderers:" + type + " ~ ~ ~20", "entities");
            assertTrue(out.matches("(?s).*wanderers:" + type + " \"[^\"]*\" at [-0-9. ]+ health (\\d+\\.\\d)/\\1\\n.*"), out);
        }
        // Summoning a moonbeam by command must fail, so it is kept out of the living list above.
        assertTrue(play("/summon wanderers:moonbeam").contains("Unable to summon"), "a moonbeam is only ever cast");
    }

    @Test
    void tabsSpawnRulesAndTheReleasedConditionAreInPlace() throws Exception {
        var tabs = ModLoader.buildCreativeTabs(BuiltInRegistries.CREATIVE_MODE_TAB.registryKeySet());
        assertTrue(tabs.values().stream().flatMap(List::stream).anyMatch(s -> s.is(ModItems.ASTROLABE.get())));

        ServerLevel level = game.server().overworld();
        // The same block is checked twice, first as open ground and then as water, so the block is
        // the only thing that differs between the two spawn checks.
        BlockPos open = new BlockPos(4, 64, 4);
        assertTrue(SpawnPlacements.checkSpawnRules(ModEntities.COMPANION.get(), level, MobSpawnType.NATURAL, open, level.getRandom()));
        level.setBlockAndUpdate(open, Blocks.WATER.defaultBlockState());
        assertFalse(SpawnPlacements.checkSpawnRules(ModEntities.COMPANION.get(), level, MobSpawnType.NATURAL, open, level.getRandom()));

        // The condition's codec is looked up by id and given raw JSON of the shape a data file
        // carries; getOrThrow fails the test on a parse error.
        var codec = NeoForgeRegistries.CONDITION_SERIALIZERS.get(ResourceLocation.fromNamespaceAndPath("wanderers", "companion_released"));
        ICondition rem = codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"companion\":\"wanderers:rem\"}")).getOrThrow();
        ICondition harley = codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"companion\":\"wanderers:harley_quinn\"}")).getOrThrow();
        assertTrue(rem.test(ICondition.IContext.EMPTY));
        assertFalse(harley.test(ICondition.IContext.EMPTY), "Harley is held back in this build");
    }
}
