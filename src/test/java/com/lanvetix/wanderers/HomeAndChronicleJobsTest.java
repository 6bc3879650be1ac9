/*
 * Checks the hub's Chronicle and the Ledger of Homes through console lines. Each test opens a
 * screen, presses buttons by their labels and asserts on the drawn text, including its indented
 * headers and its positions.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J24, J25: the chronicle in the hub, and homes kept in the Ledger of Homes. */
class HomeAndChronicleJobsTest extends Play {
    @Test
    void theChronicleTellsWhereEachCompanionIs() {
        recruitRem();
        String out = play("key key.wanderers.open_hub", "clickat 200 120", "click Chronicle", "tick 1", "screen");
        assertTrue(out.contains("   Travelling with you") && out.contains("   Somewhere out there, not yet met"), out);
    }

    @Test
    void aCompanionKilledTodayIsListedAsGone() {
        recruitRem();
        String out = play("/kill @e[type=wanderers:companion]", "tick 20", "key key.wanderers.open_hub", "clickat 200 120", "click Chronicle", "tick 1", "screen");
        // A death on the same day reads "Gone 0 days", and she no longer counts as travelling with
        // the player.
        assertTrue(out.contains("   Gone 0 days — her relic must settle") && !out.contains("Travelling with you"), out);
    }

    @Test
    void aHomeIsFoundedGrownRenamedAndRazed() {
        play("hand wanderers:home_ledger", "use", "click Found a home", "click Overworld");
        String out = play("click + larger", "clickat 230 62", "type Nest", "click Save name", "screen");
        // The typed text is added after the founded home's name "Home", giving "HomeNest". The one
        // "+ larger" press leaves the home at 37 × 37.
        assertTrue(out.contains("37 × 37 blocks") && out.contains("text \"HomeNest\" at 65,58"), out);
        assertTrue(play("click Raze", "click Raze it", "screen").contains("No homes yet."));
    }

    @Test
    void givenAHomeOnHerCardSheIsListedAsLivingThere() {
        recruitRem();
        play("hand wanderers:home_ledger", "use", "click Found a home", "esc", "hand air");
        // Picks "Home", the name given by the founding in the previous line.
        String card = play("interact wanderers:companion", "click Command", "click Home & bed", "click Home: none", "click Home", "click Back", "screen");
        assertTrue(card.contains("text \"Home: Home\""), card);
        String ledger = play("esc", "hand wanderers:home_ledger", "use", "click Overworld", "screen");
        // The residents label is drawn cut short with an ellipsis, so only its visible prefix is
        // matched.
        assertTrue(ledger.contains("Overworld  ·  1 resid…") && ledger.contains("text \"Rem\" at 223,136"), ledger);
    }
}
