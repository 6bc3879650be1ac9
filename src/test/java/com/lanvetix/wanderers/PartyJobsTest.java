/*
 * Checks how recruited companions follow the player and obey the party key bindings.
 * CompanionEntity instances are found by scanning the overworld's loaded entities. Positions and
 * distances are read either from the entity or from the printed entity list. The tests also check
 * banter between two companions and the cooldown on orders.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvetix.wanderers.companion.CompanionEntity;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** J17, J22, J26: the party follows its leader and takes orders from the key bindings. */
class PartyJobsTest extends Play {
    @Test
    void sheCatchesUpWithHerOwner() {
        recruitRem();
        // Moves the player 30 blocks away and gives her 100 ticks to close the gap.
        play("tp 30 64 0", "tick 100");
        Entity rem = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity) rem = e;
        // Under six blocks counts as caught up.
        assertTrue(rem.distanceTo(game.player()) < 6, "she is at " + rem.position());
    }

    @Test
    void sheTeleportsInBehindHim() {
        recruitRem();
        Entity rem = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity) rem = e;
        // Yaw 90 faces west, so "behind him" is toward +x: 60.5 + 2 gives the expected 62.5.
        String out = play("look 90 0", "tp 60.5 64 0.5");
        // She teleports on her follow goal's next path update, at most ten ticks away.
        for (int i = 0; i < 20 && rem.distanceTo(game.player()) > 10; i++) out = play("tick 1", "entities");
        assertTrue(out.contains("wanderers:companion \"Companion\" at 62.5 64.0 0.5"), "two blocks behind him, facing west: " + out);
    }

    @Test
    void stanceKeyHoldsThePartyAndTwoDismissPressesPartWays() {
        recruitRem();
        assertTrue(play("key key.wanderers.party_stance").contains("■ Wait here"));
        assertTrue(play("interact wanderers:companion", "screen", "esc", "tick 5").contains("Staying here"));
        // The first dismiss press only asks for confirmation. The second press, within five ticks,
        // parts the party.
        assertTrue(play("key key.wanderers.party_dismiss", "tick 1").contains("Press again to dismiss everyone."));
        assertTrue(play("key key.wanderers.party_dismiss", "tick 5").contains("Parted ways"));
        // Once dismissed, talking to her opens dialogue again.
        assertTrue(play("interact wanderers:companion").contains("open DialogueScreen"));
    }

    @Test
    void twoCompanionsTalkToEachOtherOnTheRoad() {
        recruitRem();
        recruit("kokomi", "writable_book", "Who are you", "What brought", "book and quill");
        // 1500 ticks give the two companions time to banter, each naming the other.
        String out = play("tick 1500");
        assertTrue(out.matches("(?s).*\\[chat\\] Rem: [^\\n]*Kokomi.*") && out.matches("(?s).*\\[chat\\] Kokomi: [^\\n]*Rem.*"), out);
    }

    @Test
    void ordersNeedSomeoneInEarshotAndAreIgnoredWithinTheirCooldown() {
        assertTrue(play("key key.wanderers.party_regroup", "tick 5").contains("Nobody is close enough to hear you."));
        recruitRem();
        assertTrue(play("key key.wanderers.party_stance", "tick 1").contains("■ Wait here"));
        // This press comes one tick after the last order and falls inside the cooldown. The next
        // press, four ticks later, is accepted.
        assertFalse(play("key key.wanderers.party_stance", "tick 4").contains("Rest here"), "too soon after the last order");
        assertTrue(play("key key.wanderers.party_stance", "tick 1").contains("» With me"));
    }
}
