package com.lanvetix.wanderers.companion.skilltree;

import com.lanvetix.wanderers.companion.stat.StatModifier;

/**
 * A single effect granted by a node rank. {@link Stat} effects are collected as stat
 * modifiers, while the remaining types are data declarations read through
 * {@link SkillTree#abilityParam} / {@link SkillTree#hasAbility} / {@link SkillTree#traitValue}.
 */
public sealed interface NodeEffect {

	/** A stat modifier, collected by {@link SkillTree#collectStatModifiers}. */
	record Stat(StatModifier modifier) implements NodeEffect {}

	/** Unlocks the named ability for the companion. */
	record UnlockAbility(String ability) implements NodeEffect {}

	/** A named parameter for an ability. May appear on several nodes; values are summed. */
	record AbilityParam(String ability, String param, double value) implements NodeEffect {}

	/** A named flag/value; values with the same id are summed. */
	record Trait(String id, double value) implements NodeEffect {}
}
