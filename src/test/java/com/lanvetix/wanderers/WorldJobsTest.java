/*
 * Drives late-game scenes through scripted player commands and checks the text that comes back.
 * The scenes are the dream offered to a sleeper after the moon teardrop, a siege that must end
 * only with its horde dead, the euthymia command, and the hypostasis boss's sleeping shield,
 * second wind and loot. It also checks the corrupted boss's bar after a kill and the /harley and
 * /traverse trees that look for a companion close by.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J33, J34, J35, J37, J38: the dream, the Euthymia plane, the Hypostasis boss and the command trees. */
class WorldJobsTest extends Play {
    @Test
    void theMoonBlessedSleeperIsOfferedTheReturnDream() {
        // The teardrop is used and night is set before the bed is tried; the confirm screen is
        // expected in the output of the sleep step.
        play("hand wanderers:teardrop_of_the_moon", "use", "/time set night");
        assertTrue(play("sleep 3 64 3").contains("open ConfirmScreen \"A dream tugs at the edge of sleep…\""));
        // Status and hud are read a hundred ticks after accepting, and that one output must hold
        // the dream dimension, its lullaby and her first line.
        String out = play("click Yes", "tick 100", "status", "hud");
        assertTrue(out.contains("in wanderers:dream") && out.contains("music.dream_lullaby"), out);
        assertTrue(out.contains("I'm here again"), "her first thought in the return dream: " + out);
    }

    @Test
    void onceTheSiegeIsBeatenColumbinaDescendsToMeetHim() {
        String out = columbinaJoins();
        assertTrue(out.contains("✦ Columbina") && out.contains("You came all the way out here."), out);
        assertTrue(out.contains("[chat] Columbina: Lead the way.") || out.contains("[chat] Columbina: Then I'll walk with you"), out);
    }

    @Test
    void theSiegeEndsOnlyOnceItsLastWaveIsDown() {
        // Resistance at amplifier 4 cancels ordinary damage, so the player outlives the waves; the
        // corrupted teardrop is used twice, five ticks apart.
        play("/effect give @s resistance 1000 4", "hand wanderers:corrupted_teardrop", "use", "tick 5", "use");
        String out = "";
        // Each pass kills the current wave and waits a second, for at most 100 passes, stopping
        // early once the end-portal spawn sound appears. The trailing quote in the later checks
        // matches an entity row, type followed by its quoted name, rather than the type named in a
        // kill command.
        for (int i = 0; i < 100 && !out.contains("block.end_portal.spawn"); i++)
            out = play("/kill @e[type=wanderers:corrupt_zombie]", "/kill @e[type=minecraft:skeleton]", "tick 20", "entities");
        assertTrue(out.contains("block.end_portal.spawn") && !out.contains("wanderers:corrupt_zombie \"")
                && !out.contains("minecraft:skeleton \""), "the birth begins with the horde down: " + out);
    }

    @Test
    void theEuthymiaCommandTakesThePlayerToThePlane() {
        String out = play("/wanderers euthymia", "status");
        assertTrue(out.contains("You stand on the Plane of Euthymia") && out.contains("in wanderers:euthymia"), out);
    }

    @Test
    void hypostasisWakesFightsOnAndLeavesABlossomOfLoot() {
        play("/summon wanderers:hypostasis_anemo ~8 ~ ~");
        // Asleep, she takes the hit with no change: 300.0 before and after.
        assertTrue(play("attack wanderers:hypostasis_anemo").contains("health 300.0/300.0 -> 300.0/300.0"), "asleep, she is shielded");
        assertTrue(play("/hypostasis second_wind", "tick 40", "entities").contains("wanderers:wind_orb"));
        // She is killed, then 60 ticks pass before the blossom is forced. The same output must log
        // the blossom opening, list experience orbs and still carry the boss bar line.
        String out = play("/kill @e[type=wanderers:hypostasis_anemo]", "tick 60", "/hypostasis blossom", "tick 5", "entities");
        assertTrue(out.contains("Trounce Blossom opened.") && out.contains("minecraft:experience_orb") && out.contains("[bossbar] Anemo Hypostasis"), out);
    }

    @Test
    void hypostasisSlainOnAnEmptyArenaStaysDead() {
        // The player hits her to start the fight and then moves to 300 64 300, away from the
        // arena, before she dies. The blossom must still drop, and no hypostasis row may come
        // back.
        play("/summon wanderers:hypostasis_anemo ~8 ~ ~", "attack wanderers:hypostasis_anemo", "tick 20", "tp 300 64 300");
        String out = play("/kill @e[type=wanderers:hypostasis_anemo]", "tick 60", "entities");
        assertTrue(out.contains("wanderers:trounce_blossom") && !out.contains("wanderers:hypostasis_anemo \""), out);
    }

    @Test
    void theCorruptedSlainBesideThePlayerRaisesNoBarAgain() {
        play("/effect give @s resistance 1000 4", "/summon wanderers:corrupted_boss ~4 ~ ~", "tick 40");
        // Nineteen ticks after the kill the bar must be reported hidden from the player, and no
        // "shown to" line may appear in that output.
        String out = play("/kill @e[type=wanderers:corrupted_boss]", "tick 19");
        assertTrue(out.contains("The Corrupted hidden from Dev") && !out.contains("shown to Dev"), out);
    }

    @Test
    void harleyAndTraverseTreesAnswerForTheNearestCompanion() {
        // Both trees first report that no companion is near. After a companion is summoned three
        // blocks away they answer for it, and the gag subcommand reports no foe within 12 blocks.
        assertTrue(play("/traverse status").contains("No companion nearby."));
        play("/summon wanderers:companion ~3 ~ ~ {ProfileId:\"wanderers:harley_quinn\"}");
        assertTrue(play("/harley status").contains("[harley] move=NONE"));
        assertTrue(play("/traverse status").contains("[traverse] pose=NONE"));
        assertTrue(play("/harley gag 1").contains("No foe within 12 blocks."));
    }
}
