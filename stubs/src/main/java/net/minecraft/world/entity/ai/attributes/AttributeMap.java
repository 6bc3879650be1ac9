// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import org.jetbrains.annotations.Nullable;

/** The live attribute instances of one entity, made on demand from its type's supplier. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // Each instance gets a callback that does nothing, so changes are never queued for client
        // sync or update as they are in vanilla, whose map hands its own callback to each
        // instance.
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(i -> {}, a));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return inst.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return inst.getBaseValue();
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null && inst.getModifier(id) != null;
    }

    /** Takes over another map's base values and modifiers (respawn copies, client mirrors). */
    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance o : other.attributes.values()) {
            if (o == null) continue;
            AttributeInstance mine = getInstance(o.getAttribute());
            if (mine != null) mine.replaceFrom(o);
        }
    }

    public net.minecraft.nbt.ListTag save() {
        var list = new net.minecraft.nbt.ListTag();
        for (AttributeInstance inst : attributes.values()) if (inst != null) list.add(inst.save());
        return list;
    }

    /** Restores saved instances whose attribute is registered and known to this entity. */
    public void load(net.minecraft.nbt.ListTag list) {
        var reg = net.minecraft.core.Registry.of(Attributes.REGISTRY);
        for (int i = 0; i < list.size(); i++) {
            var tag = list.getCompound(i);
            var id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            reg.getHolder(id).ifPresent(h -> {
                AttributeInstance inst = getInstance(h);
                if (inst != null) inst.load(tag);
            });
        }
    }

}
