/*
 * Takes a companion through recruitment and the framework screen by scripted clicks, then checks
 * the output for each job: recruiting and dismissing, commands and head pats, a form policy,
 * gifts, following into another dimension, the skill tree, her inventory menu, and a level that
 * survives a save. Many assertions match text at drawn coordinates, so a layout change moves them.
 * Where the output cannot show a state, such as the player's hand or inventory, the test reads it
 * directly.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J8-J13, J16: a companion met, recruited, ordered, trained, equipped, levelled and kept across a save. */
class CompanionJobsTest extends Play {
    @Test
    void remIsRecruitedThroughHerDialogueAndIron() {
        String out = recruitRem();
        assertTrue(out.contains("[chat] Rem: "), out);
        // Recruiting spends the iron, so no ingot may be left, and the card must show the
        // Enchanted mood. Dismiss followed by Yes must then make her open dialogue again, as a
        // stranger would.
        assertFalse(game.player().getInventory().hasAnyMatching(s -> s.is(net.minecraft.world.item.Items.IRON_INGOT)));
        String card = play("interact wanderers:companion", "screen");
        assertTrue(card.contains("open CompanionFrameworkScreen") && card.contains("<3 Enchanted"), "her task done, she is glad (J12): " + card);
        // Dismissed, she is a stranger to talk to again.
        assertTrue(play("click Dismiss", "click Yes", "tick 5", "interact wanderers:companion").contains("open DialogueScreen"));
    }

    @Test
    void frameworkTellsHerToStayAndPatsHerHead() {
        recruitRem();
        String out = play("interact wanderers:companion", "click Command", "click Stay", "screen");
        assertTrue(out.contains("Staying here"), out);
        assertTrue(play("click Back", "click Interact", "click Head pat").contains("[particle] minecraft:heart"));
    }

    @Test
    void roseQuartzAgreesToHerFormAndItsPolicyCycles() {
        recruitRose();
        // The conversation reaches her secret and answers Only when it matters. Afterwards the
        // form command's label must read "in a fight".
        play("interact wanderers:companion", "click Talk", "click Converse", "click Tell me about yourself", "clickat 200 120", "click Go on",
                "clickat 200 120", "click Your secret", "clickat 200 120", "click Only when it matters", "esc");
        String out = play("interact wanderers:companion", "click Command", "click Pink Diamond form", "screen");
        assertTrue(out.contains("text \"Pink Diamond form: in a fight\""), out);
    }

    @Test
    void aLovedGiftWarmsHerToFriendly() {
        recruitRem();
        // The cake in hand is given through Gift. Her reply must include gift_loved, the card must
        // read Friendly, and the main hand must end up empty.
        String out = play("hand cake", "interact wanderers:companion", "click Interact", "click Gift", "screen");
        assertTrue(out.contains("[chat] Rem: ") && out.contains("gift_loved"), out);
        assertTrue(out.contains("text \"Friendly\""), out);
        assertTrue(game.player().getMainHandItem().isEmpty(), "the cake is hers now");
    }

    @Test
    void sheFollowsHimIntoAnotherDimension() {
        recruitRem();
        // After the euthymia command and 40 ticks, the entity listing for that dimension, marked
        // here, must include her.
        String out = play("/wanderers euthymia", "tick 40", "entities");
        assertTrue(out.contains("wanderers:euthymia (here):") && out.contains("wanderers:companion"), out);
    }

    @Test
    void buyingVitalityRaisesHerMaxHealth() {
        recruitRem();
        // The points count at 352,11 drops from 3 to 2 after one Vitality rank, and the Character
        // page must then show Max Health 28.
        assertTrue(play("interact wanderers:companion", "click Skill Tree", "screen").contains("text \"3\" at 352,11"));
        String out = play("click Vitality", "screen", "esc", "click Character", "screen");
        assertTrue(out.contains("text \"2\" at 352,11"), "one point spent");
        assertTrue(out.contains("Max Health") && out.contains("text \"28\""), out);
    }

    @Test
    void ranksCostMoreAndNothingIsBoughtOnceThePointsRunOut() {
        recruitRem();
        // Two Vitality ranks cost 1 and then 2, which spends all 3 points, so the Basic Attack
        // click buys nothing. The Vitality price at -35,145 is gone, Basic Attack still shows 1,
        // and health reads 32.
        String out = play("interact wanderers:companion", "click Skill Tree", "click Vitality", "click Vitality", "click Basic Attack", "screen");
        assertTrue(out.contains("text \"0\" at 352,11"), "1 + 2 points for the two ranks");
        assertFalse(out.contains("text \"2\" at -35,145"), "vitality is maxed");
        assertTrue(out.contains("text \"1\" at 65,152"), "basic attack is still for sale");
        assertTrue(play("esc", "click Character", "screen").contains("text \"32\" at 326,144"));
    }

    @Test
    void inventoryOpensHerMenuWithHerWeapon() {
        recruitRem();
        String out = play("interact wanderers:companion", "click Inventory", "screen");
        assertTrue(out.contains("[menu] Dev opened Companion") && out.contains("Rem's Morningstar"), out);
    }

    @Test
    void fiveKillsRaiseHerToLevelTwoWhichIsKeptAcrossASave() {
        recruitRem();
        play("/time set night", "/effect give @s resistance 100 4");
        // Five zombies with 2 health each are summoned at x offsets 4 to 8. After 300 ticks she
        // must show Level 2.
        for (int i = 4; i < 9; i++) play("/summon zombie ~" + i + " ~ ~ {Health:2f}");
        assertTrue(play("tick 300", "interact wanderers:companion", "screen").contains("text \"Level 2\""));
        game.quit();
        // The game is quit and booted again from the same dir, and her name and level must still
        // show.
        game = net.minecraft.client.main.Console.boot(dir);
        String out = play("interact wanderers:companion", "screen");
        assertTrue(out.contains("text \"Rem\"") && out.contains("text \"Level 2\""), out);
    }
}
