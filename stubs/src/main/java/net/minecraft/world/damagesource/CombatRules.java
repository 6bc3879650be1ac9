// Stand-in for net.minecraft.world.damagesource.CombatRules, written from the mod's calls.
package net.minecraft.world.damagesource;

public class CombatRules {
}
