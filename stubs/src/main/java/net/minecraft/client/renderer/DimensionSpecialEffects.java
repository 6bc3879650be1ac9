// Stand-in for net.minecraft.client.renderer.DimensionSpecialEffects, written from the mod's calls.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
}
