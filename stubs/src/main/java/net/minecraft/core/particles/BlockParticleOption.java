// Stand-in for net.minecraft.core.particles.BlockParticleOption, written from the mod's calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
