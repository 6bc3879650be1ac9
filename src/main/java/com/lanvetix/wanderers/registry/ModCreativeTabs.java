/*
 * Adds the mod's items to vanilla creative tabs as each tab's contents are built, matching on the
 * tab key. Items appear in the order accept is called. The calling card depends on
 * CompanionRegistry at build time, so it can appear or vanish between tab rebuilds.
 */
package com.lanvetix.wanderers.registry;

import com.lanvetix.wanderers.companion.CompanionRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/** Rides the vanilla tabs - no creative tab of our own. */
@EventBusSubscriber(modid = "wanderers", bus = EventBusSubscriber.Bus.MOD)
public final class ModCreativeTabs {

    private ModCreativeTabs() {}

    @SubscribeEvent
    static void addToTabs(BuildCreativeModeTabContentsEvent event) {
        // Set to true, so the two teardrops and the moon block item are always added; the one flag
        // gates all three across both tabs.
        boolean columbinaContent = true;
        // The handler runs once for each tab, so every branch checks the key and adds items only
        // to its own tab.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ModItems.ASTROLABE.get());
            event.accept(ModItems.HOME_LEDGER.get());
            event.accept(ModItems.SUMMON_BELL.get());
            // The calling card only shows once Harley Quinn is no longer held back.
            if (!CompanionRegistry.isHeldBack(
                    ResourceLocation.fromNamespaceAndPath("wanderers", "harley_quinn"))) {
                event.accept(ModItems.CALLING_CARD.get());
            }
            event.accept(ModItems.RESURRECTION_TOTEM.get());
            if (columbinaContent) {
                event.accept(ModItems.TEARDROP_OF_THE_MOON.get());
                event.accept(ModItems.CORRUPTED_TEARDROP.get());
            }
        }
        // Combat tab gets only the weapon item.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(ModItems.RZ_REMWEAPON.get());
        }
        // The block item is added, not the block, because creative tabs hold items.
        if (event.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS && columbinaContent) {
            event.accept(ModBlocks.MOON_BLOCK_ITEM.get());
        }
    }
}
