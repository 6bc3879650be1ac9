/*
 * Registers two parameterless particle types in a wanderers deferred register, resolved through
 * their suppliers after registry setup.
 */
package com.lanvetix.wanderers.registry;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    private ModParticles() {}

    /**
     * The false argument leaves each particle subject to the client's particle limit setting. The
     * empty braces create an anonymous subclass so the protected constructor can be called.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "wanderers");

    // Fiery dream ember particle.
    public static final Supplier<SimpleParticleType> DREAM_EMBER =
            PARTICLE_TYPES.register("dream_ember", () -> new SimpleParticleType(false) {});

    // Dendro leaf particle.
    public static final Supplier<SimpleParticleType> DENDRO_LEAF =
            PARTICLE_TYPES.register("dendro_leaf", () -> new SimpleParticleType(false) {});
}
