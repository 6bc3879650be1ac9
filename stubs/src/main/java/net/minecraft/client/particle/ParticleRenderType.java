// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType, written from the mod's calls.
package net.minecraft.client.particle;

/** How a group of particles is drawn; the name labels the recorded vertices. */
public record ParticleRenderType(String name) {
    public static final ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType("particle_sheet_opaque");
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("particle_sheet_translucent");
    public static final ParticleRenderType PARTICLE_SHEET_LIT = new ParticleRenderType("particle_sheet_lit");
    public static final ParticleRenderType CUSTOM = new ParticleRenderType("custom");
    public static final ParticleRenderType NO_RENDER = new ParticleRenderType("no_render");
}
