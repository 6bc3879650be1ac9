// Stand-in for Minecraft's DustColorTransitionOptions, written from the mod's calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Dust that fades from one colour to another. */
public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f fromColor;
    private final Vector3f toColor;
    private final float scale;

    public DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) {
        this.fromColor = new Vector3f(fromColor);
        this.toColor = new Vector3f(toColor);
        this.scale = Math.max(0.01f, Math.min(4f, scale));
    }

    @Override public ParticleType<DustColorTransitionOptions> getType() { return ParticleTypes.DUST_COLOR_TRANSITION; }
}
