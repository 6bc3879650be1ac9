/*
 * Drives the client with scripted play commands and checks the text each call returns, or the live
 * camera, render totals and classpath, for client features: the hub's settings, the astrolabe's
 * scope, the recruit cinematic, muted voices, a reset command, the plane's sky and the mixin
 * config. Each test sends commands to play and searches the output for the screen text, blits or
 * sounds it expects. The two tests that change a hub setting put it back, one with a second
 * command and one in a finally block, so later tests start from the same setting.
 */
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J39, J40, J41, J42, J43, J45, J46: the hub screen, the client commands, voices, a cinematic, the plane's sky, the mixin config. */
class ClientJobsTest extends Play {
    /**
     * The Off and On labels are matched at their drawn positions, so a change to the settings
     * layout moves these coordinates. The second pass closes the hub with esc first and leaves
     * cinematics on.
     */
    @Test
    void wpostTurnsCinematicsOffAndOnInTheHubSettings() {
        play("/wpost cine off");
        String out = play("key key.wanderers.open_hub", "clickat 200 120", "click Settings", "screen");
        assertTrue(out.contains("open WanderersHubScreen") && out.contains("text \"Off\" at 353,151"), out);
        out = play("esc", "/wpost cine on", "key key.wanderers.open_hub", "clickat 200 120", "click Settings", "screen");
        assertTrue(out.contains("text \"On\" at 356,151"), out);
    }

    /**
     * Using the astrolabe and waiting 5 ticks must blit the spyglass scope texture on the HUD.
     * Releasing it and one more tick must remove it.
     */
    @Test
    void holdingTheAstrolabeAloftShowsItsScope() {
        assertTrue(play("hand wanderers:astrolabe", "use", "tick 5", "hud").contains("blit minecraft:textures/misc/spyglass_scope.png"));
        assertTrue(!play("release", "tick 1", "hud").contains("spyglass_scope"), "lowered, the scope is gone");
    }

    /**
     * Samples the camera's distance from the player's eyes every 5 ticks over 80 ticks. The shot
     * must move more than one block away at some point and end within 0.01 of the eyes.
     */
    @Test
    void theCameraFilmsANewlyRecruitedCompanionThenComesBack() {
        recruitRem(); // the shot waits for her dialogue to close
        double farthest = 0;
        for (int i = 0; i < 16; i++) {
            play("tick 5");
            farthest = Math.max(farthest, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(game.player().getEyePosition()));
        }
        assertTrue(farthest > 1, "the camera left his eyes: " + farthest);
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        assertTrue(cam.distanceTo(game.player().getEyePosition()) < 0.01, "and came back: " + cam);
    }

    @Test
    void mutedCompanionVoicesAreNotPlayedButHerWordsStillShow() {
        String hub = "key key.wanderers.open_hub", settings = "click Settings";
        // The click at 356,170 toggles mute. The regex accepts any x from 350 to 359 for the On
        // label at y 167.
        assertTrue(play(hub, "clickat 200 120", settings, "clickat 356 170", "screen", "esc").matches("(?s).*text \"On\" at 35\\d,167.*"), "muted");
        // The finally clicks the same toggle again, so a failed assertion still leaves voices
        // unmuted for the tests that follow.
        try {
            String out = recruitRem();
            assertTrue(out.contains("[chat] Rem: ") && !out.contains("play wanderers:companion.rem."), out);
        } finally {
            play(hub, "clickat 200 120", settings, "clickat 356 170", "esc");
        }
        assertTrue(play("attack wanderers:companion").contains("play wanderers:companion.rem."), "unmuted, she is heard again");
    }

    @Test
    void moonsongIsReset() {
        assertTrue(play("/moonsong").contains("The moon has forgotten your gaze"));
    }

    /**
     * Snapshots the render-type totals after 2 ticks in the plane, then keeps the keys that grew
     * over one more tick. The haze and moon aura must be among them, and neither the sky nor the
     * clouds key.
     */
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
        // Names come from both the mixins and client arrays, six in all. Class.forName on the
        // config's package plus each name throws, and so fails the test, if a class cannot be
        // found.
        assertEquals(6, names.size());
        for (String name : names)
            Class.forName(config.get("package").getAsString() + "." + name); // each one is there to be applied
    }
}
