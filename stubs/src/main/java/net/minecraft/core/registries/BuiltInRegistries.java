// Stand-in for Minecraft's BuiltInRegistries, written from the mod's calls.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The registries filled by code; vanilla entries come from the areas' BY_ID maps (taken in on first use), DeferredRegister adds the mod's. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Every registry by name (including the data-driven ones made later). */
    public static final Registry<Registry<?>> REGISTRY = MappedRegistry.ROOT;
    public static final Registry<Block> BLOCK = filled(Registries.BLOCK, () -> {
        Map<ResourceLocation, Block> m = new LinkedHashMap<>();
        Blocks.BY_ID.forEach((id, b) -> m.put(ResourceLocation.parse(id), b));
        return m;
    });
    public static final Registry<Item> ITEM = filled(Registries.ITEM, () -> Items.BY_ID);
    /**
     * Gets no vanilla map, unlike BLOCK or ITEM, while the game's registry lists every vanilla
     * entity type; MENU, DATA_COMPONENT_TYPE, ATTRIBUTE and MOB_EFFECT below are made the same
     * way.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = Registry.of(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = filled(Registries.SOUND_EVENT, () -> SoundEvents.BY_ID);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = filled(Registries.PARTICLE_TYPE, () -> ParticleTypes.BY_ID);
    public static final Registry<MenuType<?>> MENU = Registry.of(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = filled(Registries.CREATIVE_MODE_TAB, () -> CreativeModeTabs.BY_ID);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = Registry.of(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = Registry.of(Registries.ATTRIBUTE);
    public static final Registry<MobEffect> MOB_EFFECT = Registry.of(Registries.MOB_EFFECT);

    private static <T> Registry<T> filled(ResourceKey<Registry<T>> key, Supplier<Map<ResourceLocation, ? extends T>> vanilla) {
        Registry<T> r = Registry.of(key);
        if (r instanceof MappedRegistry<T> m) m.fillFrom(vanilla);
        return r;
    }
}
