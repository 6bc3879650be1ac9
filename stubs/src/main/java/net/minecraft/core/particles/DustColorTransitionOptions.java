// Stand-in for net.minecraft.core.particles.DustColorTransitionOptions, written from the mod's calls.
package net.minecraft.core.particles;

public class DustColorTransitionOptions {
}
