/*
 * A client-side leaf particle. The constructor sets light gravity, air drag, a random life and a
 * random sway phase. Each tick then adds a sine push to the sideways speed and fades the leaf near
 * its end. The nested provider builds one leaf per spawn request with the registered sprite set.
 */
package com.lanvetix.wanderers.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A Dendro leaf: thrown out with the motion it was given, then drifts down under light gravity,
 * swaying side to side, and fades in its last quarter.
 */
@OnlyIn(Dist.CLIENT)
public class DendroLeafParticle extends TextureSheetParticle {
    private final float swayPhase;

    protected DendroLeafParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        // Positive gravity lets the base tick pull it down; 0.15 keeps the fall slow.
        this.gravity = 0.15f;
        // The base tick multiplies velocity by this each tick, so the thrown speed dies away and
        // the sway pushes added below are damped too.
        this.friction = 0.92f;
        // nextInt(30) gives 0 to 29, so a leaf lives 30 to 59 ticks.
        this.lifetime = 30 + level.random.nextInt(30);
        // A random start angle in [0, 2π) keeps leaves spawned together from swaying in step.
        this.swayPhase = level.random.nextFloat() * (float) Math.PI * 2f;
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // This is added after super.tick has moved the leaf, so the push acts on the next move; at
        // 0.3 radians per tick, one sway takes about 21 ticks.
        xd += Math.sin(age * 0.3 + swayPhase) * 0.004;
        float life = (float) age / lifetime;
        // Only the last quarter fades: alpha falls from 1 at life 0.75 to 0 at life 1, and at life
        // 0.875 it is 0.5.
        if (life > 0.75f) setAlpha((1f - life) * 4f);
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
            return new DendroLeafParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
