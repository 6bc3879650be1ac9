/*
 * Exercises Harley Quinn the mercenary. A fresh Harley is summoned before each test. The tests
 * check a persuasion roll against d20 rules parsed from the output, move a kill contract through
 * its states with /wanderers merc commands, check a kidnap price, and enter and leave her room.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J27, J28, J30: Harley Quinn the mercenary, her talk, her contracts and her room. */
class MercJobsTest extends Play {
    @BeforeEach
    void harley() {
        play("/summon wanderers:companion ~3 ~ ~ {ProfileId:\"wanderers:harley_quinn\"}");
    }

    @Test
    void talkingHarleyRollsPersuasionAndOpensHerJobBoard() {
        String out = play("interact wanderers:companion", "clickat 200 120", "click Persuasion");
        // The groups are the die, the bonus, the total, the DC, an optional CRITICAL and the
        // outcome.
        Matcher roll = Pattern.compile("\\[Persuasion\\] (\\d+) \\+ (\\d+) = (\\d+)\\s+vs DC (\\d+)\\s+(CRITICAL )?(SUCCESS|FAILURE)").matcher(out);
        assertTrue(roll.find(), out);
        int die = Integer.parseInt(roll.group(1)), total = Integer.parseInt(roll.group(3));
        assertEquals(die + Integer.parseInt(roll.group(2)), total);
        // A natural 20 or 1 decides alone, and says so; otherwise the total meets the DC or not.
        assertEquals(die == 20 || die == 1, roll.group(5) != null, out);
        // For example, a 20 always succeeds and a 1 always fails. A 12 + 3 = 15 against DC 14
        // succeeds, and against DC 16 it fails.
        assertEquals(die == 20 || die != 1 && total >= Integer.parseInt(roll.group(4)), roll.group(6).equals("SUCCESS"), out);
        if (roll.group(6).equals("FAILURE")) {
            out = play("clickat 200 120", "click Find someone", "clickat 200 120", "screen");
            assertTrue(out.contains("Nobody's come through lately"), "no wanderer installed to hunt: " + out);
        }
    }

    @Test
    void aKillContractDepartsHuntsAndIsRefundedWhenVoided() {
        String out = play("/wanderers merc hire kill Dev", "/wanderers merc status");
        assertTrue(out.contains("Hired: job #1 KILL on Dev") && out.contains("DEPARTING"), out);
        // "arrive" skips her travel time, so the job moves from DEPARTING to HUNTING.
        assertTrue(play("/wanderers merc arrive").contains("She is there: HUNTING"));
        out = play("/wanderers merc void", "/wanderers merc status");
        assertTrue(out.contains("Harley sends back") && out.contains("— DONE"), out);
    }

    @Test
    void aKidnapCostsTwiceAKillAndHalfAsMuchAgainWithTwoCompanionsAtTheTargetsSide() {
        recruitRem();
        recruit("kokomi", "writable_book", "Who are you", "What brought", "book and quill");
        harley(); // the first one has wandered off meanwhile
        assertTrue(play("/wanderers merc hire kidnap Dev").contains("KIDNAP on Dev (price 405, paid)"));
    }

    @Test
    void harleysRoomIsVisitedAndLeft() {
        assertTrue(play("/wanderers harleyroom go", "status").contains("in wanderers:harley_room"));
        assertTrue(play("/wanderers harleyroom home", "status").contains("in minecraft:overworld"));
    }
}
