// Stand-in for Minecraft's ParticleType, written from the mod's calls.
package net.minecraft.core.particles;

/** A registered kind of particle; T is the options it is spawned with. */
public abstract class ParticleType<T extends ParticleOptions> {
    protected final boolean overrideLimiter; // shown even past the particle limit

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }
}
