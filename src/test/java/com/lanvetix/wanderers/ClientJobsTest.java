package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.renderer.RenderType;

import org.junit.jupiter.api.Test;

/** J39, J40, J41, J45, J46: the hub screen, the client commands, the plane's sky, the mixin config. */
class ClientJobsTest extends Play {
    @Test
    void wpostTurnsCinematicsOffAndOnInTheHubSettings() {
        play("/wpost cine off");
        String out = play("key key.wanderers.open_hub", "clickat 200 120", "click Settings", "screen");
        assertTrue(out.contains("open WanderersHubScreen") && out.contains("text \"Off\" at 353,151"), out);
        out = play("esc", "/wpost cine on", "key key.wanderers.open_hub", "clickat 200 120", "click Settings", "screen");
        assertTrue(out.contains("text \"On\" at 356,151"), out);
    }

    @Test
    void holdingTheAstrolabeAloftShowsItsScope() {
        assertTrue(play("hand wanderers:astrolabe", "use", "tick 5", "hud").contains("blit minecraft:textures/misc/spyglass_scope.png"));
        assertTrue(!play("release", "tick 1", "hud").contains("spyglass_scope"), "lowered, the scope is gone");
    }

    @Test
    void moonsongIsReset() {
        assertTrue(play("/moonsong").contains("The moon has forgotten your gaze"));
    }

    @Test
    void euthymiaDrawsItsOwnSkyInsteadOfTheOverworlds() {
        play("/wanderers euthymia", "tick 2");
        Map<String, Long> before = RenderType.recordedTotals();
        play("tick 1");
        List<String> drawn = new ArrayList<>();
        RenderType.recordedTotals().forEach((k, v) -> { if (v > before.getOrDefault(k, 0L)) drawn.add(k); });
        assertTrue(drawn.contains("immediate/wanderers:euthymia_haze/quads") && drawn.contains("immediate/wanderers:euthymia_moon_aura/quads"), drawn.toString());
        assertTrue(!drawn.contains("sky") && !drawn.contains("clouds"), drawn.toString());
    }

    @Test
    void theMixinConfigListsSixMixinClasses() throws Exception {
        JsonObject config;
        try (var in = getClass().getResourceAsStream("/wanderers.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> names = new ArrayList<>();
        for (String side : new String[] {"mixins", "client"}) for (JsonElement e : config.getAsJsonArray(side)) names.add(e.getAsString());
        assertEquals(6, names.size());
        for (String name : names)
            Class.forName(config.get("package").getAsString() + "." + name); // each one is there to be applied
    }
}
