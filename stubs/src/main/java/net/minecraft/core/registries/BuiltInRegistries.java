// Stand-in for Minecraft's BuiltInRegistries, written from the mod's calls.
package net.minecraft.core.registries;

import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The registries filled by code; vanilla entries come from the areas' BY_ID maps, DeferredRegister adds the mod's. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Every registry by name (including the data-driven ones made later). */
    public static final Registry<Registry<?>> REGISTRY = MappedRegistry.ROOT;
    public static final Registry<Block> BLOCK = Registry.of(Registries.BLOCK);
    public static final Registry<Item> ITEM = Registry.of(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = Registry.of(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = Registry.of(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = Registry.of(Registries.PARTICLE_TYPE);
    public static final Registry<MenuType<?>> MENU = Registry.of(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = Registry.of(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = Registry.of(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = Registry.of(Registries.ATTRIBUTE);
    public static final Registry<MobEffect> MOB_EFFECT = Registry.of(Registries.MOB_EFFECT);

    static {
        for (Map.Entry<String, Block> e : Blocks.BY_ID.entrySet()) fill(BLOCK, ResourceLocation.parse(e.getKey()), e.getValue());
        Items.BY_ID.forEach((id, v) -> fill(ITEM, id, v));
        SoundEvents.BY_ID.forEach((id, v) -> fill(SOUND_EVENT, id, v));
        ParticleTypes.BY_ID.forEach((id, v) -> fill(PARTICLE_TYPE, id, v));
    }

    private static <T> void fill(Registry<T> r, ResourceLocation id, T v) { if (!r.containsKey(id)) r.register(id, v); }
}
