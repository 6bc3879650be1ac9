package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.RecruitStage;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** J15, J23: wanderers who belong to someone else, and companions among themselves. */
class SocialJobsTest extends Play {
    @Test
    void anotherPlayersRemIsPersuadedOnARollOrRefuses() {
        // Someone else took her on and parted ways with her: she is found, not rostered.
        CompanionProgress store = CompanionProgress.get(game.server().overworld());
        store.setOwnerPlayer(ResourceLocation.parse("wanderers:rem"), new UUID(1, 2));
        store.setOwnerPlayer(ResourceLocation.parse("wanderers:rem"), null);
        store.setStage(ResourceLocation.parse("wanderers:rem"), RecruitStage.READY);
        String out = play("tick 1200", "/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:rem\"}", "interact wanderers:companion", "clickat 200 120", "screen");
        assertTrue(out.contains("I travel with someone"), out);
        out = play("click propose", "clickat 200 120", "click [Persuasion]");
        Matcher roll = Pattern.compile("\\[Persuasion\\] (\\d+) \\+ (\\d+) = \\d+\\s+vs DC (\\d+)\\s+(CRITICAL )?(SUCCESS|FAILURE)").matcher(out);
        assertTrue(roll.find(), out);
        CompanionEntity rem = null;
        for (Entity e : game.server().overworld().getAllEntities()) if (e instanceof CompanionEntity c) rem = c;
        boolean won = roll.group(5).equals("SUCCESS");
        assertEquals(won, rem.isRecruited() && rem.belongsTo(game.player()), out);
        assertTrue(out.contains(won ? "Rem travels with you now." : "Rem refuses."), out);
    }

    @Test
    void twoPeacemakersOnTheRoadElectOneToKeepThePeace() {
        for (String who : new String[] {"emilia", "kokomi"}) { // both found before, ready to join
            CompanionProgress.get(game.server().overworld()).setStage(ResourceLocation.parse("wanderers:" + who), RecruitStage.READY);
            String talk = "interact " + play("/summon wanderers:companion ~2 ~ ~1 {ProfileId:\"wanderers:" + who + "\"}")
                    .replaceAll("(?s).*Summoned new Companion \\(#(\\d+)\\).*", "$1");
            play(talk, "clickat 200 120", "click ❯", "clickat 200 120", "click Farewell");
        }
        String out = "";
        CompanionProgress store = CompanionProgress.get(game.server().overworld());
        for (int i = 0; i < 60 && store.getMainPeacemaker(game.player().getUUID()) == null; i++) out += play("tick 500");
        ResourceLocation main = store.getMainPeacemaker(game.player().getUUID());
        assertTrue(main != null && out.contains("[chat] " + (main.getPath().equals("emilia") ? "Emilia" : "Kokomi") + ": "), out);
    }
}
