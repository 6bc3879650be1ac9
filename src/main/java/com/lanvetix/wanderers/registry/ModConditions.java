/*
 * Defines a recipe condition that passes when a companion is not held back, by negating
 * CompanionRegistry.isHeldBack for the id read from the condition's "companion" field. Fields
 * initialize in textual order, so CONDITIONS exists before the static block registers the codec
 * under "companion_released". Any access to CONDITIONS initializes the class first, which also
 * runs that block.
 */
package com.lanvetix.wanderers.registry;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.lanvetix.wanderers.companion.CompanionRegistry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Recipe conditions. {@code wanderers:companion_released} passes once the
 * named companion is no longer held back.
 */
public final class ModConditions {

    private ModConditions() {}

    public static final DeferredRegister<MapCodec<? extends ICondition>> CONDITIONS =
            DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "wanderers");

    /** Reads the companion id from the "companion" field. */
    public record CompanionReleased(ResourceLocation companion) implements ICondition {
        /**
         * Requires a valid resource location in "companion"; decoding fails if the field is
         * missing or malformed.
         */
        public static final MapCodec<CompanionReleased> CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(
                        ResourceLocation.CODEC.fieldOf("companion").forGetter(CompanionReleased::companion)
                ).apply(i, CompanionReleased::new));

        @Override
        public boolean test(IContext context) {
            // Evaluated when the data is loaded, so the result reflects the held-back state at
            // that moment.
            return !CompanionRegistry.isHeldBack(companion);
        }

        @Override
        public MapCodec<? extends ICondition> codec() {
            // Returns the codec registered below, which links this condition to its
            // "companion_released" id.
            return CODEC;
        }
    }

    static {
        CONDITIONS.register("companion_released", () -> CompanionReleased.CODEC);
    }
}
