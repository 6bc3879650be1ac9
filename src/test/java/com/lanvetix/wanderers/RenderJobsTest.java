/*
 * Summons five of the mod's entities in front of the player and compares RenderType's recorded
 * totals across one tick. Only render types whose count grew count as drawn. Each expected texture
 * must be among them.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;

import org.junit.jupiter.api.Test;

/** J44: the mod's entity renderers draw what stands in front of the player. */
class RenderJobsTest extends Play {
    @Test
    void theModsEntitiesInViewAreDrawnWithTheirTextures() {
        for (String type : new String[] {"hypostasis_anemo", "bake_kurage", "ultimate_halo", "trounce_blossom", "ice_shard"})
            play("/summon wanderers:" + type + " 0.5 64 8");
        // The first tick lets the new entities reach the renderer, so the baseline taken after it
        // leaves only the measured tick's draws.
        play("tick 1");
        Map<String, Long> before = RenderType.recordedTotals();
        play("tick 1");
        StringBuilder drawn = new StringBuilder();
        RenderType.recordedTotals().forEach((k, v) -> { if (v > before.getOrDefault(k, 0L)) drawn.append(k).append('\n'); });
        for (String texture : new String[] {"entity/hypostasis_anemo.png", "entity/hypostasis_anemo_glowmask.png",
                "entity/kurage_fx/glow.png", "entity/kokomi_ultimate_halo.png", "entity/trounce_blossom.png", "entity/ice_fx/ice_facet.png"})
            assertTrue(drawn.indexOf("wanderers:textures/" + texture) >= 0, texture + " not in " + drawn);
    }
}
