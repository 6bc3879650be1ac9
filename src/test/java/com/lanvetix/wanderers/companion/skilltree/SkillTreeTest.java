package com.lanvetix.wanderers.companion.skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class SkillTreeTest {
    private static SkillNode node(String id, boolean innate, List<String> prereqs, int... costs) {
        List<SkillRank> ranks = new java.util.ArrayList<>();
        for (int c : costs) ranks.add(new SkillRank(c, "", List.of()));
        return new SkillNode(id, id, "", "main", 0, 0, prereqs, innate, ranks);
    }

    private final SkillNode core = node("core", true, List.of(), 0);
    private final SkillNode vitality = node("vitality", false, List.of("core"), 1, 2);
    private final SkillNode strike = node("strike", false, List.of("vitality"), 3);
    private final SkillTree tree = new SkillTree(ResourceLocation.fromNamespaceAndPath("wanderers", "rem"),
            List.of(core, vitality, strike));

    @Test
    void purchaseFollowsInnatePrerequisitesAndRanks() {
        // Innate nodes are owned already and never sold; their dependants are open from the start.
        assertFalse(tree.canBuy(core, Map.of()));
        assertTrue(tree.canBuy(vitality, Map.of()));
        // A node waits for its prerequisite's first rank.
        assertFalse(tree.canBuy(strike, Map.of()));
        assertTrue(tree.canBuy(strike, Map.of("vitality", 1)));
        // Each rank costs its own entry; a maxed node is closed and costs -1.
        assertEquals(1, tree.nextRankCost(vitality, Map.of()));
        assertEquals(2, tree.nextRankCost(vitality, Map.of("vitality", 1)));
        assertFalse(tree.canBuy(vitality, Map.of("vitality", 2)));
        assertEquals(-1, tree.nextRankCost(vitality, Map.of("vitality", 2)));
    }
}
