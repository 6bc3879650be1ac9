// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** One attribute of one entity: base value plus modifiers, value computed on read. */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new java.util.HashSet<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers.values()); }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }

    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        if (modifiers.remove(id) == null) return false;
        onDirty.accept(this);
        return true;
    }

    public void removeModifier(AttributeModifier modifier) { removeModifier(modifier.id()); }

    public Collection<AttributeModifier> getPermanentModifiers() {
        return modifiers.values().stream().filter(m -> permanent.contains(m.id())).toList();
    }

    /** base + ADD_VALUE, then + base' * ADD_MULTIPLIED_BASE, then * (1 + ADD_MULTIPLIED_TOTAL) each; clamped. */
    public double getValue() {
        // Vanilla caches this result until the instance is marked dirty; this stub rebuilds it
        // from every modifier on each call.
        double base = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }

    /** Copies base value and modifiers from another instance. */
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        permanent.clear();
        permanent.addAll(other.permanent);
        onDirty.accept(this);
    }

    /** {id, base, modifiers:[{id, amount, operation}]} with the permanent modifiers only. */
    public net.minecraft.nbt.CompoundTag save() {
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("id", attribute.getRegisteredName());
        tag.putDouble("base", baseValue);
        var list = new net.minecraft.nbt.ListTag();
        for (AttributeModifier m : getPermanentModifiers()) {
            var mt = new net.minecraft.nbt.CompoundTag();
            mt.putString("id", m.id().toString());
            mt.putDouble("amount", m.amount());
            mt.putString("operation", m.operation().name().toLowerCase(java.util.Locale.ROOT));
            list.add(mt);
        }
        if (!list.isEmpty()) tag.put("modifiers", list);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        baseValue = tag.getDouble("base");
        var list = tag.getList("modifiers", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var mt = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(mt.getString("id"));
            if (id == null) continue;
            // An operation name that is not in the enum makes valueOf throw here and aborts the
            // whole load, whereas vanilla logs the bad modifier and skips it.
            var op = AttributeModifier.Operation.valueOf(mt.getString("operation").toUpperCase(java.util.Locale.ROOT));
            modifiers.put(id, new AttributeModifier(id, mt.getDouble("amount"), op));
            permanent.add(id);
        }
        onDirty.accept(this);
    }

}
