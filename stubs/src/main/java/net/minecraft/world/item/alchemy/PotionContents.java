// Stand-in for Minecraft's PotionContents, written from the mod's calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.effect.MobEffectInstance;

/** The effects a potion stack applies when drunk. */
public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());

    public PotionContents { customEffects = List.copyOf(customEffects); }

    public Iterable<MobEffectInstance> getAllEffects() { return customEffects; }

    /** Hands each effect over as a fresh copy, so the drinker's timers do not touch the stack's. */
    public void forEachEffect(Consumer<MobEffectInstance> action) {
        for (MobEffectInstance effect : customEffects) action.accept(new MobEffectInstance(effect));
    }
}
