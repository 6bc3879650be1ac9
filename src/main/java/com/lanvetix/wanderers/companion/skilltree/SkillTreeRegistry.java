/*
 * Builds a static map from companion id to SkillTree by reading one bundled JSON resource per
 * registered companion. bootstrap refills the map and get only reads it, so get returns null
 * before bootstrap runs or for companions without a tree file. Parsing runs top-down from load
 * through parseTree, parseNode, parseRank and parseEffect to parseOp. A thrown error anywhere in
 * that chain drops the whole tree, while an unknown effect type or stat drops only that one
 * effect.
 */
package com.lanvetix.wanderers.companion.skilltree;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.companion.stat.StatModifier;
import com.lanvetix.wanderers.companion.stat.StatOperation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Loads and serves the skill trees shipped with the companions. Trees are looked up for
 * every companion in the {@link com.lanvetix.wanderers.companion.CompanionRegistry} at
 * {@code data/<namespace>/skill_trees/<companion_path>.json}.
 */
public final class SkillTreeRegistry {

	/**
	 * Keyed by companion id and empty until bootstrap runs.
	 */
	private static final Map<ResourceLocation, SkillTree> TREES = new HashMap<>();

	private SkillTreeRegistry() {}

	/** Loads one tree per registered companion that ships a skill tree; absent files are fine. */
	public static void bootstrap() {
		// Clearing first means a repeated bootstrap also drops trees for companions that are no
		// longer registered or whose file now fails to load.
		TREES.clear();
		for (CompanionProfile profile : CompanionRegistry.all()) {
			SkillTree tree = load(profile.id());
			if (tree != null) {
				TREES.put(profile.id(), tree);
			}
		}
		Wanderers.LOGGER.info("[Wanderers] Loaded {} skill tree(s).", TREES.size());
	}

	public static @Nullable SkillTree get(ResourceLocation companionId) {
		return TREES.get(companionId);
	}

	// =================================================================================
	// Loading

	private static @Nullable SkillTree load(ResourceLocation companionId) {
		// For a companion id "a:b" this gives "/data/a/skill_trees/b.json"; the leading slash
		// makes the lookup start at the classpath root instead of this class's package.
		String path = "/data/" + companionId.getNamespace() + "/skill_trees/" + companionId.getPath() + ".json";
		try (InputStream in = SkillTreeRegistry.class.getResourceAsStream(path)) {
			// A missing file returns null without logging, so companions without a tree stay
			// silent.
			if (in == null) {
				return null;
			}
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			return parseTree(companionId, root);
		} catch (Exception e) {
			Wanderers.LOGGER.error("[Wanderers] Failed to load skill tree {}: {}", companionId, e.toString());
			return null;
		}
	}

	private static SkillTree parseTree(ResourceLocation companionId, JsonObject root) {
		List<SkillNode> nodes = new ArrayList<>();
		// "nodes" is required; if it is absent this throws and the whole tree fails to load.
		for (JsonElement el : GsonHelper.getAsJsonArray(root, "nodes")) {
			nodes.add(parseNode(el.getAsJsonObject()));
		}
		// Branch-group metadata (label + color); optional.
		Map<String, SkillTree.Branch> branches = new LinkedHashMap<>();
		if (root.has("branches")) {
			for (var e : root.getAsJsonObject("branches").entrySet()) {
				JsonObject b = e.getValue().getAsJsonObject();
				String label = GsonHelper.getAsString(b, "label", "");
				int color = parseColor(GsonHelper.getAsString(b, "color", "B89759"));
				branches.put(e.getKey(), new SkillTree.Branch(label, color));
			}
		}
		// Any link_style other than "radial", including a missing key, selects the non-radial
		// layout.
		boolean radialLinks = "radial".equals(GsonHelper.getAsString(root, "link_style", "manhattan"));
		return new SkillTree(companionId, nodes, branches, radialLinks);
	}

	private static int parseColor(String hex) {
		try {
			// "#FF8000" loses its "#" and parses to 0xFF8000; parsing as a long and masking to the
			// low 24 bits means an 8-digit value with alpha such as "80FF8000" also becomes
			// 0xFF8000.
			return (int) Long.parseLong(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0xFFFFFF;
		} catch (NumberFormatException e) {
			return 0xB89759;
		}
	}

	private static SkillNode parseNode(JsonObject o) {
		// Only "id" is required here; the title falls back to the id.
		String id = GsonHelper.getAsString(o, "id");
		String title = GsonHelper.getAsString(o, "title", id);
		String description = GsonHelper.getAsString(o, "description", "");
		String branch = GsonHelper.getAsString(o, "branch", "trunk");
		int column = GsonHelper.getAsInt(o, "column", 0);
		int row = GsonHelper.getAsInt(o, "row", 0);
		boolean innate = GsonHelper.getAsBoolean(o, "innate", false);

		List<String> prerequisites = new ArrayList<>();
		if (o.has("prerequisites")) {
			for (JsonElement el : o.getAsJsonArray("prerequisites")) {
				prerequisites.add(el.getAsString());
			}
		}

		List<SkillRank> ranks = new ArrayList<>();
		// A node without ranks has maxRank 0, so it can never be bought and grants no effects even
		// when innate, because appliedEffects stops at the rank list's size.
		if (o.has("ranks")) {
			for (JsonElement el : o.getAsJsonArray("ranks")) {
				ranks.add(parseRank(el.getAsJsonObject()));
			}
		}

		return new SkillNode(id, title, description, branch, column, row, prerequisites, innate, ranks);
	}

	private static SkillRank parseRank(JsonObject o) {
		// Each rank costs 1 point unless "cost" is given.
		int cost = GsonHelper.getAsInt(o, "cost", 1);
		String description = GsonHelper.getAsString(o, "description", "");
		List<NodeEffect> effects = new ArrayList<>();
		if (o.has("effects")) {
			for (JsonElement el : o.getAsJsonArray("effects")) {
				NodeEffect effect = parseEffect(el.getAsJsonObject());
				// Skipping null keeps unknown effects out without changing the rank count.
				if (effect != null) {
					effects.add(effect);
				}
			}
		}
		return new SkillRank(cost, description, effects);
	}

	private static @Nullable NodeEffect parseEffect(JsonObject o) {
		String type = GsonHelper.getAsString(o, "type");
		return switch (type) {
			case "stat" -> {
				StatKey key = StatKey.byKey(GsonHelper.getAsString(o, "stat"));
				if (key == null) {
					Wanderers.LOGGER.warn("[Wanderers] Unknown stat '{}' in skill tree effect.",
							GsonHelper.getAsString(o, "stat"));
					yield null;
				}
				StatOperation op = parseOp(GsonHelper.getAsString(o, "op", "flat"));
				// "amount" is required, unlike "op", so a stat effect without it throws and fails
				// the whole tree.
				double amount = GsonHelper.getAsDouble(o, "amount");
				yield new NodeEffect.Stat(new StatModifier(key, op, amount));
			}
			case "unlock_ability" -> new NodeEffect.UnlockAbility(GsonHelper.getAsString(o, "ability"));
			case "ability_param" -> new NodeEffect.AbilityParam(
					GsonHelper.getAsString(o, "ability"),
					GsonHelper.getAsString(o, "param"),
					GsonHelper.getAsDouble(o, "value"));
			case "trait" -> new NodeEffect.Trait(
					GsonHelper.getAsString(o, "id"),
					GsonHelper.getAsDouble(o, "value", 1));
			default -> {
				Wanderers.LOGGER.warn("[Wanderers] Unknown skill effect type '{}'.", type);
				yield null;
			}
		};
	}

	private static StatOperation parseOp(String op) {
		return switch (op) {
			case "mult_base" -> StatOperation.ADD_MULTIPLIED_BASE;
			case "mult_total" -> StatOperation.ADD_MULTIPLIED_TOTAL;
			// Every unrecognized op string, including "flat", maps to ADD_VALUE.
			default -> StatOperation.ADD_VALUE;
		};
	}
}
