// Stand-in for net.minecraft.core.particles.ParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

public class ParticleOptions {
}
