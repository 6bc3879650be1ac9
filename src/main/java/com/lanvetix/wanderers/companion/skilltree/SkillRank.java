package com.lanvetix.wanderers.companion.skilltree;

import java.util.List;

/**
 * One rank of a {@link SkillNode}: the cost paid to buy it and the effects it grants while
 * owned. Ranks are cumulative — owning rank N means owning ranks 1..N.
 */
public record SkillRank(int cost, String description, List<NodeEffect> effects) {}
