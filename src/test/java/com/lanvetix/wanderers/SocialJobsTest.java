/*
 * Covers wanderers who belong to other players and companions among themselves. The tests mix
 * console play with direct calls on CompanionProgress, the overworld's progress store, and on
 * companion entities. Several tests seed the store with owners, stages, relations, villager bonds
 * or fight counts to stand for an earlier save. Time then passes in ticks, and the tests assert on
 * chat lines and entity state. Persuasion DCs are read back by simulating a roll and parsing the
 * player's last message.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.companion.social.Persuasion;
import com.lanvetix.wanderers.companion.social.Persuasion.Approach;
import com.lanvetix.wanderers.companion.social.village.VillageTalkRegistry;
import com.lanvetix.wanderers.companion.social.village.VillagerStance;
import com.lanvetix.wanderers.compat.McaCompat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

/** J15, J23: wanderers who belong to someone else, and companions among themselves. */
class SocialJobsTest extends Play {
    @Test
    void anotherPlayersRemIsPersuadedOnARollOrRefuses() {
        // Someone else took her on and parted ways with her: she is found, not rostered.
        CompanionProgress store = CompanionProgress.get(game.server().overworld());
        // The owner id (1, 2) only needs to differ from the player's. Clearing it next stands for
        // her parting ways with that owner.
        store.setOwnerPlayer(ResourceLocation.parse("wanderers:rem"), new UUID(1, 2));
        store.setOwnerPlayer(ResourceLocation.parse("wanderers:rem"), null);
        store.setStage(ResourceLocation.parse("wanderers:rem"), RecruitStage.READY);
        String out = play("tick 1200", "/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:rem\"}", "interact wanderers:companion", "clickat 200 120", "screen");
        assertTrue(out.contains("I travel with someone"), out);
        out = play("click propose", "clickat 200 120", "click [Persuasion]");
        // Unlike Harley's pattern, this one does not capture the total. The groups are the die,
        // the bonus, the DC, an optional CRITICAL and the outcome.
        Matcher roll = Pattern.compile("\\[Persuasion\\] (\\d+) \\+ (\\d+) = \\d+\\s+vs DC (\\d+)\\s+(CRITICAL )?(SUCCESS|FAILURE)").matcher(out);
        assertTrue(roll.find(), out);
        CompanionEntity rem = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity c) rem = c;
        boolean won = roll.group(5).equals("SUCCESS");
        // A success must leave her recruited and owned by this player, and a failure must not.
        assertEquals(won, rem.isRecruited() && rem.belongsTo(game.player()), out);
        assertTrue(out.contains(won ? "Rem travels with you now." : "Rem refuses."), out);
    }

    @Test
    void persuasionDcRisesWithHerAffinityHerFailuresAndHerTraits() {
        play("/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:rem\"}");
        CompanionEntity rem = companion("rem");
        // Affinity 17 holds two full eights, adding 2 to every approach.
        rem.setAffinityTo(17); // each full 8 adds 1
        // Rem is dutiful (an appeal +3) and protective (intimidation +4); deception finds no trait of hers.
        assertEquals(15, dc(rem, Approach.APPEAL));
        // Deception finds no trait, so its 12 is a base of 10 plus the 2 from affinity. An appeal
        // adds 3 to that 12, giving 15, and intimidation adds 4, giving 16.
        assertEquals(12, dc(rem, Approach.DECEIVE));
        assertEquals(16, dc(rem, Approach.INTIMIDATE));
        CompanionProgress.get(game.server().overworld()).addPersuasionFail(ResourceLocation.parse("wanderers:rem"), game.player().getUUID(), 3);
        // A failure weight of 3 at 2 each adds 6: 12 + 6 = 18.
        assertEquals(18, dc(rem, Approach.DECEIVE), "each weighted failure adds 2");
        rem.setAffinityTo(-50);
        // Negative affinity drops the earlier +2, so 18 becomes 16.
        assertEquals(16, dc(rem, Approach.DECEIVE), "dislike adds nothing");
    }

    /**
     * Runs a simulated roll and parses the DC from the last message the player received. That is
     * why each call must come right after the state it measures.
     */
    private int dc(CompanionEntity who, Approach approach) {
        Persuasion.simulate(game.server().overworld(), game.player(), who, approach);
        Matcher m = Pattern.compile("vs DC (\\d+)").matcher(game.player().receivedMessages.getLast());
        assertTrue(m.find(), game.player().receivedMessages.getLast());
        return Integer.parseInt(m.group(1));
    }

    @Test
    void twoPeacemakersOnTheRoadElectOneToKeepThePeace() {
        // READY lets each of them join at once through the short talk below.
        for (String who : new String[] {"emilia", "kokomi"}) { // both found before, ready to join
            CompanionProgress.get(game.server().overworld()).setStage(ResourceLocation.parse("wanderers:" + who), RecruitStage.READY);
            // The summon output carries the new entity's id, which the interact line needs.
            String talk = "interact " + play("/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:" + who + "\"}")
                    .replaceAll("(?s).*Summoned new Companion \\(#(\\d+)\\).*", "$1");
            play(talk, "clickat 200 120", "click ❯", "clickat 200 120", "click Farewell");
        }
        String out = "";
        CompanionProgress store = CompanionProgress.get(game.server().overworld());
        // Waits in steps of 500 ticks, for at most 30000 ticks, until a main peacemaker is chosen.
        for (int i = 0; i < 60 && store.getMainPeacemaker(game.player().getUUID()) == null; i++) out += play("tick 500");
        ResourceLocation main = store.getMainPeacemaker(game.player().getUUID());
        // The one elected must also have spoken in chat.
        assertTrue(main != null && out.contains("[chat] " + (main.getPath().equals("emilia") ? "Emilia" : "Kokomi") + ": "), out);
    }

    @Test
    void ramAsksRemForHerManaAndThePactBreaksWhenRemIsLeftBehind() {
        recruitRem();
        recruit("ram", "sugar", "Who are you", "prove it", "Here. Sugar");
        CompanionEntity ram = companion("ram"), rem = companion("rem");
        // Buys the Mana Pact trait from Ram's skill tree before she can ask.
        play("interact " + ram.getId(), "click Skill Tree", "click Vitality", "click Mana Pact", "esc", "esc");
        assertTrue(ram.canFormPact(), "the Mana Pact trait is bought");
        // Rem is close to her sister, so she most likely lends it; each refusal is remembered.
        CompanionProgress.get(game.server().overworld()).addRelation(ResourceLocation.parse("wanderers:rem"), ResourceLocation.parse("wanderers:ram"), 60);
        String out = "";
        // Asks at most five times. Each ask either forms the pact or adds exactly one refusal.
        for (int ask = 0; ask < 5 && !ram.hasPact(); ask++) {
            int refusals = ram.getPactRefusals();
            String said = play("interact " + ram.getId(), "click Talk", "click About your horn", "clickat 200 120",
                    "click one of the others", "clickat 200 120", "click Ask Rem", "tick 200", "esc");
            assertTrue(said.contains("[chat] Ram: ") && said.contains("[chat] Rem: "), said); // the ask, and the answer a beat later
            assertTrue(ram.hasPact() || ram.getPactRefusals() == refusals + 1, said);
            out += said;
        }
        assertEquals("wanderers:rem", ram.getPactPartner(), out);
        // Rem is ordered to stay while the player moves 40 blocks away with Ram, which breaks the
        // pact.
        out = play("interact " + rem.getId(), "click Command", "click Stay here", "esc", "tp 40 64 0", "tick 300");
        assertTrue(!ram.hasPact() && out.matches("(?s).*\\[chat\\] Ram: [^\\n]*(pact|Rem).*"), out); // she feels it break
    }

    @Test
    void withoutMcaVillagersAreLeftAloneYetAFriendsReplyIsWritten() {
        recruitRem();
        // Six thousand ticks give the village talk time to happen if it could.
        String out = play("/summon minecraft:villager ~3 ~ ~3", "tick 6000");
        assertFalse(McaCompat.present());
        assertFalse(out.contains("the villager"), out); // village talk needs MCA's villagers
        // With MCA, a friend's chat ends on the friend_chat_reply pool, spoken by either side.
        assertEquals("Likewise, friend.", VillageTalkRegistry.villagerLine(null, "friend_chat_reply", RandomSource.create()));
        assertEquals("It's good to see you too.", VillageTalkRegistry.companionLine(
                ResourceLocation.parse("wanderers:rem"), "friend_chat_reply", VillagerStance.WARM, RandomSource.create()));
    }

    @Test
    void aVillagerFriendWhoDiesIsMournedOnce() {
        recruitRem();
        play("/summon minecraft:villager ~3 ~ ~3", "tick 200");
        Villager tomas = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof Villager v) tomas = v;
        // The bond that village talk leaves in the save (a world once played with MCA): met, then a friend.
        CompanionProgress store = CompanionProgress.get(game.server().overworld());
        ResourceLocation rem = ResourceLocation.parse("wanderers:rem");
        // Met at tick 0, then the bond deepens on days 1 to 4; day 4 falls at 4 × 24000 = 96000.
        store.meetVillager(rem, tomas.getUUID(), "Tomas", null, 0);
        for (int day = 1; day <= 4; day++) store.deepenVillagerBond(rem, tomas.getUUID(), day * 24000L);
        // Her idle chatter is held off, so the party's chatter clock is free when she learns of it.
        PartyBanterEngine.reserveUntil(game.player().getUUID(), game.server().overworld().getGameTime() + 2000);
        String out = "";
        while (!PartyBanterEngine.chatterReady(game.player().getUUID(), game.server().overworld().getGameTime())) out += play("tick 20");
        out += play("/kill @e[type=minecraft:villager]", "tick 300");
        assertTrue(out.contains("[chat] Rem: Tomas was my friend. I'll miss them."), out);
        assertTrue(companion("rem").getMoodlets().stream().anyMatch(m -> m.reason.equals("Lost Tomas")), out);
        // The bond is removed after mourning, and 300 more ticks bring no further mention of
        // Tomas.
        assertFalse(store.knowsAnyVillager(rem) || play("tick 300").contains("Tomas"), "mourned once");
    }

    @Test
    void sistersAtOddsQuarrelAndThePlayerSettlesItFromTheBondsPage() {
        recruitRem();
        recruit("ram", "sugar", "Who are you", "prove it", "Here. Sugar");
        CompanionEntity ram = companion("ram");
        CompanionProgress store = CompanionProgress.get(game.server().overworld());
        ResourceLocation ramId = ResourceLocation.parse("wanderers:ram"), remId = ResourceLocation.parse("wanderers:rem");
        // A save where the sisters fell out; their chores thread is already said, so plain banter follows.
        store.setRelation(ramId, remId, -100);
        store.markThreadSaid("ram_rem_chores");
        // forceBanter returns true when it starts a line between Ram and another companion.
        assertTrue(PartyBanterEngine.forceBanter(game.server().overworld(), ram));
        play("tick 300");
        assertEquals(remId, ram.getArgumentWith(), "a barb between the two starts a quarrel");
        String out = play("interact " + ram.getId(), "click Bonds", "click Settle the quarrel", "screen");
        assertTrue(out.contains("Ram and Rem are at") && !out.contains("Ask the peacemaker"), out); // no peacemaker near
        int before = store.relation(ramId, remId);
        out = play("click Reconcile them yourself", "tick 20", "screen");
        assertTrue(out.contains("You talk Ram and Rem down. Peace holds, for now.") && out.contains("no quarrel to"), out);
        assertTrue(ram.getArgumentWith() == null && companion("rem").getArgumentWith() == null, out);
        // Reconciling raises the sisters' relation by at least 5.
        assertTrue(store.relation(ramId, remId) >= before + 5, out);
    }

    @Test
    void ramWhoTookFurinasAggroSpeaksUpAfterHerTenthFight() {
        recruit("ram", "sugar", "Who are you", "prove it", "Here. Sugar");
        recruit("furina", "cake", "Very impressive", "Then let me be", "as requested");
        CompanionEntity furina = companion("furina");
        // Runs nine times for fights 1 to 9; the zombie fight below is the tenth.
        for (int fight = 1; fight < 10; fight++)
            CompanionProgress.get(game.server().overworld()).incCombatsPresent(ResourceLocation.parse("wanderers:furina"));
        furina.recordWronged(companion("ram")); // as her cowardice goal does when it points a zombie at Ram
        // Resistance keeps the zombie alive through the attack, so the fight lasts until it is
        // killed.
        play("/summon zombie ~3 ~ ~", "/effect give @e[type=minecraft:zombie] resistance 1000 4", "attack minecraft:zombie", "tick 40",
                "/kill @e[type=minecraft:zombie]", "tick 200");
        assertTrue(furina.hasComplained());
    }

    /**
     * Returns the first loaded companion with that profile path, or null if none is loaded.
     */
    private CompanionEntity companion(String path) {
        for (Entity e : game.server().overworld().getAllEntities())
            if (e instanceof CompanionEntity c && c.getProfileId().equals("wanderers:" + path)) return c;
        return null;
    }
}
