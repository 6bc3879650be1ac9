// Stand-in for net.neoforged.neoforge.common.conditions.ICondition, written from the mod's calls.
package net.neoforged.neoforge.common.conditions;

public class ICondition {
}
