// Stand-in for Minecraft's ParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

/** What a particle spawn carries: its type plus any extra data (colour, block, item). */
public interface ParticleOptions {
    ParticleType<?> getType();
}
