// Stand-in for net.minecraft.world.effect.MobEffects, written from the mod's calls.
package net.minecraft.world.effect;

public class MobEffects {
}
