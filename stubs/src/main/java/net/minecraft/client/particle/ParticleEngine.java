// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine, written from the mod's calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Providers per particle type, and the live client particles (ticked and drawn each frame). */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public ParticleEngine() {
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** The sprites of a type come from its particle JSON in a real atlas; here one placeholder frame. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("textures/atlas/particles.png"),
                ResourceLocation.withDefaultNamespace("missingno"), 0, 1, 0, 1);
        providers.put(type, registration.create(new SpriteSet() {
            @Override public TextureAtlasSprite get(int age, int lifetime) { return sprite; }
            @Override public TextureAtlasSprite get(RandomSource random) { return sprite; }
        }));
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Spawns through the type's provider; null when the type has none or the provider declines. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd,
                                                               double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (p != null) add(p);
        return p;
    }

    public void add(Particle particle) {
        // Adds the particle at once and keeps any number; the game's engine queues new particles
        // until its next tick and caps how many each render type holds.
        particles.add(particle);
    }

    public List<Particle> particles() {
        return particles;
    }

    public void tick() {
        for (Particle p : new ArrayList<>(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    /** Draws every live particle, counted per particle render type ("particle/<type>"). */
    public void render(Camera camera, float partialTick) {
        for (Particle p : particles) {
            if (p.getRenderType() == ParticleRenderType.NO_RENDER) continue;
            // Each particle gets its own buffer, and only its vertex count is recorded, so nothing
            // is drawn; the game batches particles by render type and draws them.
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            p.render(b, camera, partialTick);
            var mesh = b.build();
            if (mesh != null) RenderType.recordVertices("particle/" + p.getRenderType().name(), mesh.vertexCount());
        }
    }
}
