// Stand-in for Minecraft's CreativeModeTabs, written from the mod's calls.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla creative tabs the mod adds to, by key (the mod compares tab keys with ==). */
public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    private static final Map<ResourceLocation, CreativeModeTab> IDS = new LinkedHashMap<>();
    /** Vanilla tabs by id, in order; the creative tab registry takes them from here. */
    public static final Map<ResourceLocation, CreativeModeTab> BY_ID = Collections.unmodifiableMap(IDS);

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = tab("building_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = tab("natural_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = tab("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = tab("combat");

    private static ResourceKey<CreativeModeTab> tab(String name) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
        IDS.put(key.location(), new CreativeModeTab(Component.translatable("itemGroup." + name)));
        return key;
    }
}
