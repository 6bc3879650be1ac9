/*
 * Plays the Columbina dream through the console and checks what it prints. The first test sleeps
 * night after night until the dream is offered, then follows the player into the dream until
 * Columbina turns to him. The second test starts at the DREAMED stage, tells the dream to Rem and
 * beats the teardrop siege. Each assertion passes the captured output as its message, so a failure
 * shows what the game printed.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvetix.wanderers.companion.ColumbinaQuest;
import com.lanvetix.wanderers.world.TeardropSensing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J31, J32, J42: a sleeper is sometimes offered the dream; in it the lullaby plays, the thoughts come and Columbina waits. */
class DreamJobsTest extends Play {
    @Test
    void aSleeperWhoAcceptsTheDreamMeetsColumbinaThere() {
        // Amplifier 4 is Resistance V, which cancels all damage, so the mobs of the many nights
        // tried cannot kill the sleeper.
        play("/effect give @s resistance 1000 4");
        boolean offered = false;
        // The loop stops at the first offer or after 40 nights. At three in ten, the chance of 40
        // nights with no offer is 0.7^40, about 6 in ten million.
        for (int i = 0; i < 40 && !offered; i++) // three nights in ten
            offered = play("/time set night", "sleep 3 64 3").contains("open ConfirmScreen \"A dream tugs at the edge of sleep…\"");
        assertTrue(offered);
        String out = play("click Yes", "tick 300", "status", "hud");
        assertTrue(out.contains("in wanderers:dream") && out.contains("play wanderers:music.dream_lullaby"), out);
        assertTrue(out.contains("text \"The water doesn't move.\""), "her first thought: " + out);
        out = play("tick 900", "entities");
        // The groups capture her printed x, y and z from the first companion line.
        Matcher her = Pattern.compile("wanderers:companion \"[^\"]*\" at (\\S+) (\\S+) (\\S+)").matcher(out);
        assertTrue(out.contains("Columbina appears in the dream") && her.find(), out);
        // Places the player two blocks along x from her, so an x of 10.5 becomes 12.5, and keeps
        // her y and z as printed.
        out = play("tp " + (Double.parseDouble(her.group(1)) + 2) + " " + her.group(2) + " " + her.group(3), "tick 100", "clickat 200 120", "screen");
        assertTrue(out.contains("dream.suspense") && out.contains("open DialogueScreen") && out.contains("text \"❯ "), "she turns to him: " + out);
    }

    @Test
    void toldOfTheDreamTheCrystalIsSensedBesiegedAndCleansed() {
        // Setting the stage directly skips the dream itself and opens the strange-dream topic.
        ColumbinaQuest.set(game.player(), ColumbinaQuest.DREAMED);
        String out = recruitRem() + play("/effect give @s resistance 1000 4", "interact wanderers:companion", "click Talk", "click strange dream");
        for (String pick : new String[] {"black water", "There was a woman", "ever dreamt", "Thank you"}) out += play("clickat 200 120", "click " + pick);
        assertEquals(ColumbinaQuest.ASKED, ColumbinaQuest.get(game.player()), out);
        // The topic leaves the menu once the quest moves past DREAMED.
        assertFalse(play("screen").contains("About a strange dream"), "told once: " + out);
        assertTrue(TeardropSensing.sense(game.player().serverLevel(), game.player()));
        out = play("esc", "tick", "interact wanderers:teardrop");
        assertTrue(out.contains("block.bell.resonate"), "the siege begins: " + out);
        // Each round clears the siege's spawns and tries the teardrop again, for at most 60
        // rounds. The loop ends as soon as the stage reaches TEARDROP.
        for (int i = 0; i < 60 && ColumbinaQuest.get(game.player()) < ColumbinaQuest.TEARDROP; i++)
            out += play("tick 60", "/kill @e[type=wanderers:corrupt_zombie]", "/kill @e[type=skeleton]",
                    "/kill @e[type=wanderers:corrupted_boss]", "interact wanderers:teardrop");
        assertTrue(out.contains("[bossbar] The Corrupted shown") && out.contains("entity.ender_dragon.death"), out);
        assertTrue(play("status").contains("holding 1 x wanderers:teardrop_of_the_moon"), out);
    }
}
