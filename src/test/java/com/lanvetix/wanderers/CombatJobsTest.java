package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.registry.ModAttachments;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** J14, J18, J19, J20: a recruited companion takes on the foe near her owner, falls and is raised; elements. */
class CombatJobsTest extends Play {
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
        play("/effect give @s resistance 100 4", "/time set night", "/summon wanderers:corrupted_boss ~5 ~ ~");
        boolean down = false;
        for (int i = 0; i < 12 && !down; i++) down = play("tick 50").contains("Rem is down — 30 seconds to reach her.");
        assertTrue(down, "the boss downs her");
        play("/kill @e[type=wanderers:corrupted_boss]");
        Entity rem = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity) rem = e;
        String near = "tp " + rem.getX() + " " + rem.getY() + " " + (rem.getZ() + 1);
        play(near, "interact wanderers:companion"); // she lies still, so the spot stays hers
        boolean raised = false;
        for (int i = 0; i < 10 && !raised; i++) raised = play(near, "tick 20").contains("You raised Rem.");
        assertTrue(raised, "2.5 s at her side raise her");
        assertTrue(rem.isAlive());
    }

    @Test
    void kokomisHydroBoltsSoakTheZombie() {
        recruit("kokomi", "writable_book", "Who are you", "What brought", "book and quill");
        play("/time set night", "/summon zombie ~8 ~ ~");
        LivingEntity zombie = null;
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
}
