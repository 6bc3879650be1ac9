package com.lanvetix.wanderers.mixin;

import com.mojang.serialization.Lifecycle;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldDimensions.class)
public abstract class WorldDimensionsStabilityMixin {

    // Any stem in our own namespace counts as stable.
    @Inject(method = "checkStability", at = @At("HEAD"), cancellable = true)
    private static void wanderers$ownStemsAreStable(
            ResourceKey<LevelStem> key,
            LevelStem stem,
            CallbackInfoReturnable<Lifecycle> cir
    ) {
        // Returns stable before the vanilla check runs, for any key in the "wanderers" namespace.
        if ("wanderers".equals(key.location().getNamespace())) {
            cir.setReturnValue(Lifecycle.stable());
        }
    }

    // Treat the baked lifecycle as stable when, leaving our own stems out, exactly three stems
    // remain (the vanilla dimensions).
    @ModifyVariable(method = "bake", at = @At("STORE"), ordinal = 0)
    private Lifecycle wanderers$ignoreOwnStemsInCount(Lifecycle original, Registry<LevelStem> stems) {
        // Already stable: nothing to change.
        if (original == Lifecycle.stable()) {
            // Nothing is recounted when vanilla already judged the dimensions stable.
            return original;
        }

        // Merge the registry's stems with this instance's dimensions before counting.
        Set<ResourceKey<LevelStem>> keys = new HashSet<>(stems.registryKeySet());
        // The cast through Object is needed because the mixin class is not a WorldDimensions at
        // compile time.
        keys.addAll(((WorldDimensions) (Object) this).dimensions().keySet());

        // The set removes duplicates, so a key found both in the registry and in this instance
        // counts once.
        long others = keys.stream().filter(k -> !"wanderers".equals(k.location().getNamespace())).count();

        // For example, the overworld, the nether, the end and two "wanderers" stems give 3, which
        // is stable. A fourth foreign stem keeps the original lifecycle.
        return others == 3L ? Lifecycle.stable() : original;
    }
}
