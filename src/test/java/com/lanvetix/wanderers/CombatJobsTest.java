/*
 * Checks companion combat end to end: recruited companions fighting summoned zombies, a boss
 * downing Rem and her owner raising her, elements, skills and ultimates, war on another owner's
 * companion, stun and cleanse, and senses. Most tests recruit through Play's helpers, give the
 * player resistance, set night and summon foes. They then tick in steps, scan each step's output
 * for chat lines, particles or sounds, and stop early once the sign appears. Where the script
 * output cannot show a state, the test finds the entity among the overworld's entities and reads
 * its data directly.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.HitStun;
import com.lanvetix.wanderers.companion.senses.Senses;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.registry.ModAttachments;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** J14, J18, J19, J20, J21: a recruited companion takes on the foe near her owner, falls and is raised; elements; war. */
class CombatJobsTest extends Play {
    /**
     * After 600 ticks the zombie must be gone and Rem's stored progress must hold exactly 10 xp.
     * The explosion particle together with the anvil sound marks her combo's finisher.
     */
    @Test
    void remStrikesDownAZombieNearHerOwner() {
        recruitRem();
        String out = play("/time set night", "/summon zombie ~6 ~ ~", "tick 600", "entities");
        assertEquals(10, CompanionProgress.get(game.server().overworld()).xp(ResourceLocation.parse("wanderers:rem")), "hers is the kill: " + out);
        assertTrue(out.contains("[particle] minecraft:explosion") && out.contains("block.anvil.land"), "her combo's finisher (J19)");
        assertFalse(out.contains("minecraft:zombie"), "the zombie is dead");
    }

    @Test
    void struckDownByTheCorruptedRemIsRaisedByHerOwner() {
        recruitRem();
        // Resistance at amplifier 4 for 100 s keeps the player standing. The loop below ticks in
        // 50-tick steps, up to 12 × 50 = 600 ticks, until the downed message appears, and only
        // then is the boss killed.
        play("/effect give @s resistance 100 4", "/time set night", "/summon wanderers:corrupted_boss ~5 ~ ~");
        boolean down = false;
        for (int i = 0; i < 12 && !down; i++) down = play("tick 50").contains("Rem is down — 30 seconds to reach her.");
        assertTrue(down, "the boss downs her");
        play("/kill @e[type=wanderers:corrupted_boss]");
        Entity rem = null;
        // The last companion in the list is taken as Rem. The player stands one block off her z,
        // interacts, then is teleported back beside her before every 20-tick step, up to 200
        // ticks.
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity) rem = e;
        String near = "tp " + rem.getX() + " " + rem.getY() + " " + (rem.getZ() + 1);
        play(near, "interact wanderers:companion"); // she lies still, so the spot stays hers
        boolean raised = false;
        for (int i = 0; i < 10 && !raised; i++) raised = play(near, "tick 20").contains("You raised Rem.");
        assertTrue(raised, "2.5 s at her side raise her");
        assertTrue(rem.isAlive());
    }

    @Test
    void remWhoBledOutIsNotDownedAgainByTheWitherOnHerBody() {
        recruitRem();
        // Wither IX for 60 s on every companion drains her. After 400 ticks the player moves away
        // to 40 64 40 and 700 more ticks pass.
        String out = play("/effect give @e[type=wanderers:companion] wither 60 9", "tick 400", "tp 40 64 40", "tick 700");
        assertTrue(out.contains("Rem is gone."), out);
        // Only the output after the first "Rem is gone." is searched, so a down message before her
        // death still passes.
        assertFalse(out.substring(out.indexOf("Rem is gone.")).contains("Rem is down"), out);
    }

    @Test
    void roseQuartzSwingsHerSwordAtTheZombie() {
        recruitRose();
        String out = play("/effect give @s resistance 1000 4", "/time set night", "/summon zombie ~6 ~ ~", "tick 200");
        // The pattern wants a strong or crit player attack sound followed by neutral, 0.9 and 1.0
        // in parentheses, anywhere in 200 ticks of output.
        assertTrue(java.util.regex.Pattern.compile("entity\\.player\\.attack\\.(strong|crit) at .*\\(neutral, 0\\.9, 1\\.0\\)").matcher(out).find(), out);
    }

    @Test
    void kokomisHydroBoltsSoakTheZombie() {
        recruit("kokomi", "writable_book", "Who are you", "What brought", "book and quill");
        play("/time set night", "/summon zombie ~8 ~ ~");
        LivingEntity zombie = null;
        // Keeps the last zombie found, then polls every 2 ticks, up to 40 times. Because bolt is
        // OR-ed across steps, a bolt seen in any one step counts, while the aura is read from the
        // zombie's attachment at each step.
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof Zombie z) zombie = z;
        boolean bolt = false, soaked = false;
        for (int i = 0; i < 40 && !soaked; i++) {
            bolt |= play("tick 2", "entities").contains("wanderers:hydro_projectile \"Hydro Bolt\"");
            soaked = zombie.getData(ModAttachments.ELEMENT_AURA.get()).element() == Element.HYDRO;
        }
        assertTrue(bolt, "she shoots hydro bolts");
        assertTrue(soaked, "a bolt leaves its hydro aura");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void aSecondBlowOnAnotherPlayersCompanionDeclaresWarAndRemJoinsIn() {
        recruitRem();
        // Summons a second companion whose Owner is the int-array UUID 1,2,3,4 and cuts her entity
        // id out of the summon message.
        String kokomi = play("/summon wanderers:companion ~4 ~ ~ {ProfileId:\"wanderers:kokomi\",Owner:[I;1,2,3,4]}")
                .replaceAll("(?s).*Summoned new Companion \\(#(\\d+)\\).*", "$1");
        // The first blow plus 100 ticks must bring no anvil sound. The second blow must end in her
        // line and her id gone from the entity list.
        assertFalse(play("attack " + kokomi, "tick 100").contains("block.anvil.land"), "one blow is no war");
        String out = play("attack " + kokomi, "tick 300", "entities");
        assertTrue(out.contains("Kokomi: I'm sorry...") && !out.contains("\n  #" + kokomi + " wanderers:companion"), "Rem strikes her down: " + out);
    }

    @Test
    void theFightIsOverOnceTheZombieHerOwnerStruckIsDead() {
        recruitRem();
        // The player strikes the zombie and it is then killed by command. 200 ticks later
        // CombatState must no longer count the player's party as fighting.
        play("/summon zombie ~3 ~ ~", "attack minecraft:zombie", "/kill @e[type=minecraft:zombie]", "tick 200");
        CompanionEntity rem = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity c) rem = c;
        assertFalse(CombatState.partyFighting(rem, game.player()));
    }

    @Test
    void aCleansedStunNoLongerRootsThePlayer() {
        var speed = game.player().getAttribute(Attributes.MOVEMENT_SPEED);
        // A 100-tick stun must leave movement speed at exactly 0 after one tick. The cleanse must
        // raise it above 0 by the next tick.
        HitStun.stun(game.player(), 100);
        play("tick 1");
        assertEquals(0.0, speed.getValue(), "the stun roots him");
        HarleyKit.cleanse(game.player());
        play("tick 1");
        assertTrue(speed.getValue() > 0, "the cleanse lets him walk again");
    }

    @Test
    void emiliasDebuffResistShortensANewEffect() {
        play("/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:emilia\"}");
        // Rank 1 of trait_5 is written to the stored progress and reaches the entity only through
        // refreshFromStore. Weakness for 20 s is 400 ticks, so after a quarter is cut and one tick
        // passes, at most 300 may remain.
        CompanionProgress.get(game.server().overworld()).setNodeRank(ResourceLocation.parse("wanderers:emilia"), "trait_5", 1);
        CompanionEntity emilia = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity c) emilia = c;
        emilia.refreshFromStore();
        play("/effect give @e[type=wanderers:companion] weakness 20", "tick 1");
        assertTrue(emilia.getEffect(MobEffects.WEAKNESS).getDuration() <= 300, "a quarter off its 400 ticks");
    }

    @Test
    void kokomiRaisesHerHaloAgainstAPack() {
        // fightAPack stops as soon as every sign it is given appears; here the only sign is the
        // halo entity's name. The sound is then checked in the same output.
        String out = fightAPack("kokomi", "wanderers:ultimate_halo");
        assertTrue(out.contains("wanderers:ultimate_halo") && out.contains("play wanderers:companion.kokomi.sfx_ultimate"), out);
    }

    @Test
    void emiliaCastsIceShardsAndHerUltimateAgainstAPack() {
        String out = fightAPack("emilia", "wanderers:ice_shard", "play wanderers:companion.emilia.sfx_ultimate");
        assertTrue(out.contains("wanderers:ice_shard") && out.contains("play wanderers:companion.emilia.sfx_ultimate"), out);
    }

    @Test
    void withSensesOnRemNoticesTheZombieBeforeSheFights() {
        // Senses.enabled is a static flag shared by every test, so its value is saved here and
        // restored in finally. The zombie starts 14 blocks away, and hasNoticed is polled every 5
        // ticks, up to 300 ticks.
        boolean was = Senses.enabled;
        Senses.enabled = true; // what -Dwanderers.senses=true sets when the mod loads
        try {
            recruitRem();
            play("/time set night", "/effect give @s resistance 1000 4", "/summon zombie ~14 ~ ~");
            CompanionEntity rem = null;
            LivingEntity zombie = null;
            for (Entity e : game.server().overworld().getAllEntities()) {
                if (e instanceof CompanionEntity c) rem = c;
                if (e instanceof Zombie z) zombie = z;
            }
            boolean noticed = false;
            for (int i = 0; i < 60 && !noticed; i++) {
                play("tick 5");
                noticed = rem.senses().hasNoticed(zombie);
            }
            assertTrue(noticed && rem.senses().describe().startsWith("Senses ON"), rem.senses().describe());
        } finally {
            Senses.enabled = was;
        }
    }

    @Test
    void columbinasMoonlitMelancholyPlantsMoonFlowersThatGoWhenTheFieldCloses() {
        columbinaJoins();
        play("/time set night", "/summon zombie ~8 ~ ~", "/summon zombie ~8 ~ ~3", "/summon zombie ~8 ~ ~-3");
        int most = 0, flowers = 0;
        // Runs until flowers have appeared and then dropped back to zero, or for 30 steps of 50
        // ticks. Most keeps the peak count and flowers the latest. Splitting with limit -1 keeps
        // trailing empties, so "a F b F" gives 3 parts and a count of 2.
        for (int i = 0; i < 30 && (most == 0 || flowers > 0); i++) {
            flowers = play("tick 50", "entities").split("wanderers:moon_flower", -1).length - 1;
            most = Math.max(most, flowers);
        }
        assertTrue(most > 0, "her field blooms");
        assertEquals(0, flowers, "the sweeper takes the tagged flowers once the field closes");
    }

    /** She joins (found before, ready), zombies keep coming at night; what is seen until the fight shows every sign. */
    private String fightAPack(String who, String... signs) {
        // Marks her READY in the stored progress before she is summoned. The id cut from the
        // summon message then becomes the target of the interact command.
        CompanionProgress.get(game.server().overworld()).setStage(ResourceLocation.parse("wanderers:" + who), RecruitStage.READY);
        String talk = "interact " + play("/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:" + who + "\"}")
                .replaceAll("(?s).*Summoned new Companion \\(#(\\d+)\\).*", "$1");
        String out = play(talk, "clickat 200 120", "click ❯", "clickat 200 120", "click Farewell",
                "/effect give @s resistance 1000 4", "/time set night", "/summon zombie ~8 ~ ~", "/summon zombie ~8 ~ ~3", "/summon zombie ~-8 ~ ~");
        // Up to 150 steps of 20 ticks. All output is kept, and a zombie is summoned whenever none
        // is listed, so the fight never runs dry. The loop ends once every sign appears somewhere
        // in the accumulated output.
        for (int i = 0; i < 150; i++) {
            String seen = play("tick 20", "entities");
            out += seen;
            if (!seen.contains("minecraft:zombie \"")) out += play("/summon zombie ~8 ~ ~"); // the pack keeps coming
            boolean all = true;
            for (String sign : signs) all &= out.contains(sign);
            if (all) break;
        }
        return out;
    }
}
