/*
 * Each of the three factories resolves its damage-type key through the given level's registry,
 * then wraps the resulting holder in a new DamageSource along with the direct and causing
 * entities. The factories keep no state, so they can be called in any order.
 */
package com.lanvetix.wanderers.companion.combat;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * {@link DamageType} keys for damage dealt by companions, and factories for the matching {@link DamageSource}s.
 */
public final class CompanionDamage {

    /**
     * Only static members, so the class is never instantiated.
     */
    private CompanionDamage() {}

    /**
     * A key only names a type; the level's DAMAGE_TYPE registry must actually hold that id, or the
     * matching factory throws.
     */
    public static final ResourceKey<DamageType> MAGIC = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("wanderers", "companion_magic")
    );

    // wind damage
    public static final ResourceKey<DamageType> WIND = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("wanderers", "companion_wind")
    );

    public static DamageSource wind(Level level, @Nullable Entity direct, @Nullable Entity causing) {
        // Both lookups throw instead of returning null, so a missing type shows up when the source
        // is built rather than later, when damage is applied.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(WIND), direct, causing);
    }

    // shield-breaking damage
    public static final ResourceKey<DamageType> SHIELD_BREAKER = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("wanderers", "shield_breaker")
    );

    public static DamageSource shieldBreaker(Level level, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(SHIELD_BREAKER), direct, causing);
    }

    /**
     * Builds a {@link DamageSource} of the companion's magic type with the given direct and causing entities.
     */
    public static DamageSource magic(Level level, @Nullable Entity direct, @Nullable Entity causing) {
        // The charged attack passes the companion as both the direct and the causing entity.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(MAGIC), direct, causing);
    }

}
