// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties, written from the mod's calls.
package net.minecraft.world.food;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/** What eating an item gives: nutrition, saturation and chance effects. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, List<PossibleEffect> effects) {
    public int eatDurationTicks() { return (int) (eatSeconds * 20.0F); }

    /** An effect applied with the given probability when eaten; effect() hands out a copy. */
    public record PossibleEffect(MobEffectInstance effect, float probability) {
        public PossibleEffect(java.util.function.Supplier<MobEffectInstance> effect, float probability) { this(effect.get(), probability); }

        @Override
        public MobEffectInstance effect() { return new MobEffectInstance(effect); }
    }
}
