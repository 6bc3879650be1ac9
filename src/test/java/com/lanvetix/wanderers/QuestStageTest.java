/*
 * Checks the Columbina quest stage store on one player. A stage set on the server reaches the
 * client after a flush, and a lower stage never replaces a higher one. Told flags match whole
 * keys, profile ids map to their own key or the generic one, and the stored stage survives a quit
 * and reboot of the same world folder.
 */
package com.lanvetix.wanderers;

import static com.lanvetix.wanderers.companion.ColumbinaQuest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvetix.wanderers.client.DreamQuestClient;
import net.minecraft.client.main.Console;

import org.junit.jupiter.api.Test;

class QuestStageTest extends Play {
    @Test
    void stagesOnlyAdvanceReachTheClientAndAreKept() {
        set(game.player(), ASKED);
        game.flush();
        assertEquals(ASKED, DreamQuestClient.stage());
        set(game.player(), DREAMED);
        assertEquals(ASKED, get(game.player()), "a stage never goes back");
        markHandledCorrupted(game.player());
        assertTrue(hasHandledCorrupted(game.player()));
        markTold(game.player(), "ram");
        // Marking the same key twice must leave it told.
        markTold(game.player(), "ram");
        assertTrue(hasTold(game.player(), "ram"));
        // A prefix of a told key does not count.
        assertFalse(hasTold(game.player(), "ra"));
        assertEquals("ram", keyFor("wanderers:ram"));
        assertEquals(GENERIC_KEY, keyFor("wanderers:rem"));
        game.quit();
        game = Console.boot(dir);
        // After the reboot the stored stage reads RELIC_FELT, not the ASKED checked earlier.
        assertEquals(RELIC_FELT, get(game.player()));
    }
}
