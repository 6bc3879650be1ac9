// Stand-in for Minecraft's DustParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 each) and a size. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01f, Math.min(4f, scale));
    }

    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
