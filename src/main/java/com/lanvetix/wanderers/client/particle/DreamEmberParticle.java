/*
 * A client-side ember particle that floats up and fades. The constructor turns gravity into a
 * slight lift, turns off block collision, picks a random life and records the starting size. Each
 * tick then shrinks the quad, lowers alpha and steps the sprite frame by age. It ignores world
 * light, and the nested provider builds one ember per spawn request.
 */
package com.lanvetix.wanderers.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A dream ember: rises slowly with the motion it was given, glows at full brightness, and shrinks
 * and fades out over its life.
 */
@OnlyIn(Dist.CLIENT)
public class DreamEmberParticle extends TextureSheetParticle {
    /**
     * Kept so that every tick can choose the frame that fits the particle's age.
     */
    private final SpriteSet sprites;
    private final float startSize;

    protected DreamEmberParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        // Negative gravity makes the base tick push the ember gently upward instead of down.
        this.gravity = -0.02f;
        this.friction = 0.96f;
        // With collision off, embers pass through blocks rather than stopping on them.
        this.hasPhysics = false;
        // nextInt(40) gives 0 to 39, so an ember lives 40 to 79 ticks.
        this.lifetime = 40 + level.random.nextInt(40);
        // This is the size the base constructor chose; the shrink in tick is measured from it.
        this.startSize = this.quadSize;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        float life = (float) age / lifetime;
        // The ember shrinks linearly to 40% of its start size; at half life it is 0.7 of it.
        quadSize = startSize * (1f - life * 0.6f);
        // Alpha runs from 1 at birth to 0 at the end of life.
        setAlpha(1f - life);
        setSpriteFromAge(sprites);
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Always fully lit, so embers glow in the dark.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Registered with the particle type's sprite set. */
    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new DreamEmberParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
