package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.social.PactRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Builds the pact dialogue tree for a companion, with lines from
 * {@link PactRegistry}.
 *
 * <p>A companion already in a pact names its partner and offers nothing more.
 * Otherwise, at sufficient affinity the player may offer themself, or suggest
 * one of the allies; after a refusal the intro uses a bitter variant.
 */
public final class PactDialogue {

    /** Affinity needed before the player may offer themself. */
    private static final int PLAYER_MIN_AFFINITY = 40;

    private PactDialogue() {}

    public static DialogueTree build(CompanionEntity companion, String playerName,
                                     List<CompanionEntity> allies) {
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        // A fresh random source per build, so line variants can differ each time the tree is
        // built.
        RandomSource rnd = RandomSource.create();
        String self = CompanionNames.familiar(id);
        Map<String, DialogueNode> nodes = new HashMap<>();

        // A pacted companion gets a short tree of only intro, about_horn and leave; the offer and
        // suggest branches are never built.
        if (companion.hasPact()) {
            // Already sealed to someone — say whose bond, and stop.
            String partner = companion.isPactWithPlayer()
                    ? playerName
                    : CompanionNames.familiar(ResourceLocation.parse(companion.getPactPartner()));
            // {other} is replaced after the shared {self}/{player} substitution because only this
            // line names a partner.
            String lock = line(id, "intro_pacted", rnd, self, playerName).replace("{other}", partner);
            nodes.put("intro", new DialogueNode(lock, List.of(
                    DialogueChoice.of("Tell me about the horn itself.", "about_horn"),
                    DialogueChoice.of("I'll leave you to it.", "leave"))));
            nodes.put("about_horn", DialogueNode.end(line(id, "about_horn", rnd, self, playerName)));
            nodes.put("leave", DialogueNode.end(line(id, "leave", rnd, self, playerName)));
            return new DialogueTree("intro", nodes);
        }

        // ---- Intro. -----------------------------------
        List<DialogueChoice> choices = new ArrayList<>();
        // Offer yourself — only at sufficient affinity.
        if (companion.getAffinity() >= PLAYER_MIN_AFFINITY) {
            choices.add(DialogueChoice.act("Take mine. I'll bear it.", "sealed_player", DialogueAction.PACT_OFFER_SELF));
        }
        // With no allies the suggest entry is not offered, though the "suggest" node is still
        // built with only its back choice.
        if (!allies.isEmpty()) {
            choices.add(DialogueChoice.of("Perhaps one of the others would.", "suggest"));
        }
        choices.add(DialogueChoice.of("Tell me about the horn itself.", "about_horn"));
        choices.add(DialogueChoice.of("...Another time.", "leave"));
        // Any earlier refusal, even one, switches the intro to the bitter variant.
        boolean bitter = companion.getPactRefusals() > 0;
        String intro = line(id, bitter ? "intro_bitter" : "intro", rnd, self, playerName);
        nodes.put("intro", new DialogueNode(intro, choices));

        // ---- End branches. -----------------------------------------
        nodes.put("sealed_player", DialogueNode.end(line(id, "sealed_player", rnd, self, playerName)));
        nodes.put("about_horn", DialogueNode.end(line(id, "about_horn", rnd, self, playerName)));
        nodes.put("leave", DialogueNode.end(line(id, "leave", rnd, self, playerName)));

        // ---- Suggest: pass the ask to one of the allies. -------------
        List<DialogueChoice> picks = new ArrayList<>();
        for (CompanionEntity ally : allies) {
            String allyName = CompanionNames.familiar(ResourceLocation.parse(ally.getProfileId()));
            // Each pick carries the ally's entity id as target and goes straight to "leave".
            picks.add(DialogueChoice.actTarget(
                    "Ask " + allyName + ".", "leave", DialogueAction.PACT_SUGGEST, ally.getId()));
        }
        picks.add(DialogueChoice.of("On second thought, no.", "leave"));
        nodes.put("suggest", new DialogueNode("Who, then? I'll not beg \u2014 I'll ask once.", picks));

        return new DialogueTree("intro", nodes);
    }

    /** Formatted profile line with {@code {self}}/{@code {player}} substitution. */
    private static String line(ResourceLocation id, String section, RandomSource rnd,
                               String self, String player) {
        String s = PactRegistry.line(id, section, rnd);
        // Missing registry lines fall back to "..." so substitution and node text never get null.
        if (s == null) s = "...";
        return s.replace("{self}", self).replace("{player}", player);
    }
}
