// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect, written from the mod's calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A status effect: category, colour, attribute modifiers scaled by amplifier, optional per-tick action. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return color; }

    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public boolean isInstantenous() { return false; }

    /** effect.<namespace>.<path> from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : id.toLanguageKey("effect");
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, op));
        return this;
    }

    /** Whether applyEffectTick should run at this remaining duration. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Runs the effect's action; false removes the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    /**
     * Minecraft's version also takes the source entities and a health fraction that scales splash
     * potions; this one has neither and just runs a single applyEffectTick.
     */
    public void applyInstantenousEffect(LivingEntity entity, int amplifier) { applyEffectTick(entity, amplifier); }

    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public void addAttributeModifiers(java.util.function.Function<Holder<Attribute>, AttributeInstance> attributes, int amplifier) {
        attributeModifiers.forEach((attr, t) -> {
            AttributeInstance inst = attributes.apply(attr);
            if (inst != null) {
                inst.removeModifier(t.id());
                inst.addTransientModifier(t.create(amplifier));
            }
        });
    }

    public void removeAttributeModifiers(java.util.function.Function<Holder<Attribute>, AttributeInstance> attributes) {
        attributeModifiers.forEach((attr, t) -> {
            AttributeInstance inst = attributes.apply(attr);
            if (inst != null) inst.removeModifier(t.id());
        });
    }

    record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), operation); }
    }
}
