/*
 * Uses each of the mod's items from the player's hand and checks what it prints or spawns. The
 * corrupted teardrop needs a second use before its siege entity appears and night falls. Four
 * items each answer one use with a screen, a message or a sound. Rem's dropped totem brings her
 * back only after five in-game days.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.junit.jupiter.api.Test;

/** J5, J6, J7: the mod's items in the player's hand. */
class ItemJobsTest extends Play {
    @Test
    void corruptedTeardropThinksFirstThenStartsTheSiegeAtNight() {
        // The first use only thinks, so five ticks later no teardrop entity exists.
        assertFalse(play("hand wanderers:corrupted_teardrop", "use", "tick 5", "entities").contains("Corrupted Teardrop\""));
        String out = play("use", "tick 40", "entities");
        assertTrue(out.contains("wanderers:corrupted_teardrop \"Corrupted Teardrop\""), out);
        // Day time modulo 24000 is the time of day, and anything past 13000 is night.
        assertTrue(game.server().overworld().getDayTime() % 24000 > 13000, "the siege brings the night");
        String wave = play("/effect give @s resistance 100 4", "tick 400", "entities");
        assertTrue(wave.contains("wanderers:corrupt_zombie") || wave.contains("minecraft:skeleton"), "its first wave: " + wave);
    }

    @Test
    void ledgerBellCardAndMoonTeardropEachAnswerTheirUse() {
        assertTrue(play("hand wanderers:home_ledger", "use").contains("open HomeLedgerScreen \"Ledger of Homes\""));
        assertTrue(play("esc", "hand wanderers:summon_bell", "use").contains("open SummonBellScreen"));
        assertTrue(play("esc", "hand wanderers:calling_card", "use").contains("You leave the card where she will find it"));
        assertTrue(play("hand wanderers:teardrop_of_the_moon", "use").contains("amethyst_block.chime"));
    }

    @Test
    void herTotemBringsRemBackOnlyAfterFiveDays() {
        recruitRem();
        assertTrue(play("/kill @e[type=wanderers:companion]").contains("[chat] Rem: "));
        for (Entity e : game.server().overworld().getAllEntities())
            if (e instanceof ItemEntity totem) play("tp " + totem.getX() + " 64 " + totem.getZ(), "tick 40"); // picked up
        assertTrue(play("use").contains("Her soul has not yet settled"));
        // "5d" adds five days of 24000 ticks, which is 120000 ticks.
        String out = play("/time add 5d", "use", "entities");
        assertTrue(out.contains("Rem has returned to you.") && out.contains("wanderers:companion"), out);
    }
}
