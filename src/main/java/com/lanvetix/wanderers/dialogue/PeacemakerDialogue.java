package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.Temperament;
import com.lanvetix.wanderers.companion.social.PeacemakerReaction;
import com.lanvetix.wanderers.companion.social.PeacemakerRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Builds the dialogue tree for asking a companion to act as peacemaker, with
 * lines from {@link PeacemakerRegistry}.
 *
 * <p>The confirm choices differ by {@link PeacemakerReaction} band. When other
 * companions are present, the player may propose someone else; whether the
 * companion steps down depends on temperament and affinity, and if it does a
 * list of substitutes follows.
 */
public final class PeacemakerDialogue {

    private PeacemakerDialogue() {}

    public static DialogueTree build(CompanionEntity companion, PeacemakerReaction reaction,
                                     String playerName, List<CompanionEntity> others) {
        ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
        RandomSource rnd = RandomSource.create();
        String self = CompanionNames.familiar(id);
        // Hand-off choices appear only if there is at least one other companion to pick.
        boolean canHandOff = !others.isEmpty();
        List<DialogueChoice> choices = new ArrayList<>();

        // ---- Confirm branches, by reception band. ----------------------------
        switch (reaction) {
            case ACCEPT -> {
                choices.add(DialogueChoice.act("I trust you. Keep us together.", "confirmed",
                        DialogueAction.PEACEMAKER_TRUST));
                choices.add(DialogueChoice.act("You've earned this \u2014 well done.", "confirmed",
                        DialogueAction.PEACEMAKER_PRAISE));
                if (canHandOff) {
                    // Steps down gracefully or refuses — depends on temperament/affinity.
                    String next = willStepDown(companion, id) ? "ask_who" : "stepdown_refuse";
                    choices.add(DialogueChoice.of("On second thought... maybe someone else should.", next));
                }
            }
            case INDIFFERENT -> {
                choices.add(DialogueChoice.act("It should be you. I'm certain of it.", "confirmed",
                        DialogueAction.PEACEMAKER_TRUST));
                choices.add(DialogueChoice.act("No pressure \u2014 but I'd be glad if you did.", "confirmed",
                        DialogueAction.PEACEMAKER_PRAISE));
                if (canHandOff) {
                    String next = willStepDown(companion, id) ? "ask_who" : "stepdown_refuse";
                    choices.add(DialogueChoice.of("Actually, maybe someone else should.", next));
                }
            }
            // REFUSE: a plea, someone else, or walking away.
            case REFUSE -> {
                choices.add(DialogueChoice.act("Please. I need you to do this.", "confirmed",
                        DialogueAction.PEACEMAKER_REASSURE));
                if (canHandOff) {
                    // In the refuse band there is no willStepDown check; the hand-off always leads
                    // to the pick list.
                    choices.add(DialogueChoice.of("I understand. Someone else, then.", "ask_who"));
                }
                choices.add(DialogueChoice.of("Take your time. No rush.", "leave"));
            }
            // Any other reaction leaves the intro with no choices, so it is an end node.
            default -> {
            }
        }

        Map<String, DialogueNode> nodes = new HashMap<>();
        nodes.put("intro", new DialogueNode(
                line(id, "intro_" + reaction.key(), rnd, self, playerName), choices));

        // ---- End branches. ----------
        nodes.put("confirmed", DialogueNode.end(line(id, "confirmed", rnd, self, playerName)));
        // Reached only through a PEACEMAKER_PICK choice from ask_who.
        nodes.put("stepped_down", DialogueNode.end(line(id, "stepped_down", rnd, self, playerName)));
        nodes.put("stepdown_refuse", DialogueNode.end(line(id, "stepdown_refuse", rnd, self, playerName)));
        nodes.put("leave", DialogueNode.end(line(id, "leave", rnd, self, playerName)));

        // ---- Who: one pick per other companion. ----------------
        List<DialogueChoice> picks = new ArrayList<>();
        // With no others the ask_who node has no picks and is an end, but it is only reachable
        // when others exist.
        for (CompanionEntity other : others) {
            String name = CompanionNames.familiar(ResourceLocation.parse(other.getProfileId()));
            picks.add(DialogueChoice.actTarget(
                    "Let it be " + name + ".", "stepped_down",
                    DialogueAction.PEACEMAKER_PICK, other.getId()));
        }
        nodes.put("ask_who", new DialogueNode(line(id, "ask_who", rnd, self, playerName), picks));

        return new DialogueTree("intro", nodes);
    }

    /**
     * Whether the companion yields the duty (and offers to name a substitute)
     * when you propose another. A base by temperament, plus affinity.
     */
    private static boolean willStepDown(CompanionEntity c, ResourceLocation id) {
        int base = switch (Temperament.of(id)) {
            // Every temperament is listed; the switch expression has no default, so a new constant
            // must be added here.
            case SERENE, RADIANT, STEADFAST -> 20;
            case IMPISH -> 0;
            case PROUD, DRAMATIC -> -25;
        };
        // Steps down when affinity plus the base is at least 0: a proud companion needs affinity
        // 25 or more, an impish one 0, a serene one -20.
        return c.getAffinity() + base >= 0;
    }

    private static String line(ResourceLocation id, String section, RandomSource rnd,
                               String self, String player) {
        String s = PeacemakerRegistry.line(id, section, rnd);
        if (s == null) s = "...";
        return s.replace("{self}", self).replace("{player}", player);
    }
}
