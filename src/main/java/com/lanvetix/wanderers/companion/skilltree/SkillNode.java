package com.lanvetix.wanderers.companion.skilltree;

import java.util.List;

/**
 * A buyable node in a companion's skill tree. A node's {@link #maxRank()} is derived from
 * how many {@link #ranks} it defines; each rank carries its own point cost and effects.
 * {@link #innate} nodes are automatically at rank 1 and grant their effects without a cost.
 */
public record SkillNode(
		String id,
		String title,
		String description,
		String branch,
		int column,
		int row,
		List<String> prerequisites,
		boolean innate,
		List<SkillRank> ranks) {

	/**
	 * A node with no ranks has max rank 0, so it can never be bought, and even as innate it grants
	 * no effects.
	 */
	public int maxRank() {
		return ranks.size();
	}
}
