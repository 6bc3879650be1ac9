package com.lanvetix.wanderers.companion.skilltree;

import com.lanvetix.wanderers.companion.stat.StatModifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The skill tree of one companion: the node graph, plus pure-function queries that turn an
 * owned-rank map into stat modifiers and ability parameters. The tree holds no owned ranks
 * itself; callers pass them in.
 */
public final class SkillTree {

	/** Display metadata for a branch group: its label and RGB color. */
	public record Branch(String label, int color) {}

	private final ResourceLocation companionId;
	private final List<SkillNode> nodes;
	private final Map<String, SkillNode> byId;
	private final Map<String, Branch> branches;
	private final boolean radialLinks;

	public SkillTree(ResourceLocation companionId, List<SkillNode> nodes) {
		this(companionId, nodes, Map.of(), false);
	}

	public SkillTree(ResourceLocation companionId, List<SkillNode> nodes,
			Map<String, Branch> branches, boolean radialLinks) {
		this.companionId = companionId;
		// Nodes keep the order of the input list, and that order decides the order of
		// appliedEffects.
		this.nodes = List.copyOf(nodes);
		Map<String, SkillNode> map = new LinkedHashMap<>();
		for (SkillNode node : nodes) {
			// A duplicate id overwrites the earlier entry here, so node lookup finds the last one
			// while nodes still lists both.
			map.put(node.id(), node);
		}
		this.byId = map;
		this.branches = Map.copyOf(branches);
		this.radialLinks = radialLinks;
	}

	/** Branch group metadata for the id, or null when the tree declares none. */
	public @Nullable Branch branch(String id) {
		return branches.get(id);
	}

	public boolean radialLinks() {
		return radialLinks;
	}

	public ResourceLocation companionId() {
		return companionId;
	}

	public List<SkillNode> nodes() {
		return nodes;
	}

	public @Nullable SkillNode node(String id) {
		return byId.get(id);
	}

	/** The owned rank for a node — innate nodes are implicitly owned at rank 1. */
	public int ownedRank(SkillNode node, Map<String, Integer> ranks) {
		// Stored ranks above the node's rank count are clamped, so stale saves never index past
		// the rank list.
		int stored = Math.min(ranks.getOrDefault(node.id(), 0), node.maxRank());
		// Innate nodes count as rank 1 even when absent from the map, but a higher stored rank
		// still wins.
		return node.innate() ? Math.max(1, stored) : stored;
	}

	/** Every effect currently granted by the owned ranks, in tree order. */
	public List<NodeEffect> appliedEffects(Map<String, Integer> ranks) {
		List<NodeEffect> out = new ArrayList<>();
		for (SkillNode node : nodes) {
			int rank = ownedRank(node, ranks);
			// The second bound keeps an innate node with no ranks from indexing an empty list when
			// its owned rank is forced to 1.
			for (int k = 0; k < rank && k < node.ranks().size(); k++) {
				out.addAll(node.ranks().get(k).effects());
			}
		}
		return out;
	}

	/** All stat modifiers granted by the owned ranks. */
	public List<StatModifier> collectStatModifiers(Map<String, Integer> ranks) {
		List<StatModifier> mods = new ArrayList<>();
		for (NodeEffect effect : appliedEffects(ranks)) {
			if (effect instanceof NodeEffect.Stat stat) {
				mods.add(stat.modifier());
			}
		}
		return mods;
	}

	/** Whether the owned ranks unlock the named ability. */
	public boolean hasAbility(String abilityId, Map<String, Integer> ranks) {
		for (NodeEffect effect : appliedEffects(ranks)) {
			if (effect instanceof NodeEffect.UnlockAbility unlock && unlock.ability().equals(abilityId)) {
				return true;
			}
		}
		return false;
	}

	/** Sums every owned {@code AbilityParam} for the ability+param (0 when none owned). */
	public double abilityParam(String abilityId, String param, Map<String, Integer> ranks) {
		double sum = 0;
		for (NodeEffect effect : appliedEffects(ranks)) {
			if (effect instanceof NodeEffect.AbilityParam p
					&& p.ability().equals(abilityId) && p.param().equals(param)) {
				sum += p.value();
			}
		}
		return sum;
	}

	/** Sums every owned {@code Trait} with the id (0 when none owned). */
	public double traitValue(String traitId, Map<String, Integer> ranks) {
		double sum = 0;
		for (NodeEffect effect : appliedEffects(ranks)) {
			if (effect instanceof NodeEffect.Trait trait && trait.id().equals(traitId)) {
				sum += trait.value();
			}
		}
		return sum;
	}

	/** Total points spent across all purchased (non-innate) ranks. */
	public int spentPoints(Map<String, Integer> ranks) {
		int spent = 0;
		for (SkillNode node : nodes) {
			// Innate nodes are skipped entirely, so any rank stored for them costs nothing here.
			if (node.innate()) {
				continue;
			}
			// Same clamp as ownedRank, so a stored rank beyond the max only charges for the ranks
			// that exist.
			int rank = Math.min(ranks.getOrDefault(node.id(), 0), node.maxRank());
			for (int k = 0; k < rank; k++) {
				spent += node.ranks().get(k).cost();
			}
		}
		return spent;
	}

	/** Whether the next rank is buyable: not innate, below max, and every prerequisite ≥ rank 1. */
	public boolean canBuy(SkillNode node, Map<String, Integer> ranks) {
		if (node.innate()) {
			return false;
		}
		// The stored rank is used unclamped here, so a value above the max reads as maxed rather
		// than being capped.
		int current = ranks.getOrDefault(node.id(), 0);
		if (current >= node.maxRank()) {
			return false;
		}
		for (String prereq : node.prerequisites()) {
			// Prerequisite ids that name no node in this tree are ignored rather than blocking the
			// purchase.
			SkillNode req = byId.get(prereq);
			// An innate prerequisite always passes, since ownedRank reports it at rank 1 or more.
			if (req != null && ownedRank(req, ranks) < 1) {
				return false;
			}
		}
		return true;
	}

	/** The cost of the next rank, or -1 when maxed. */
	public int nextRankCost(SkillNode node, Map<String, Integer> ranks) {
		int current = ranks.getOrDefault(node.id(), 0);
		if (current >= node.maxRank()) {
			return -1;
		}
		// Ranks are zero-based in the list, so a node at stored rank 2 pays the cost of its third
		// rank entry.
		return node.ranks().get(current).cost();
	}
}
