// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags, written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** The common ("c") tags the mod reads. */
public final class Tags {
    private Tags() {}

    public static final class Items {
        public static final TagKey<Item> MELEE_WEAPON_TOOLS = tag("tools/melee_weapon");
        public static final TagKey<Item> RANGED_WEAPON_TOOLS = tag("tools/ranged_weapon");

        static {
            // NeoForge ships these common tags as data; the stand-in binds their usual members here
            TagKey.bind(MELEE_WEAPON_TOOLS, List.of("#minecraft:swords", "minecraft:trident", "minecraft:mace"), false);
            TagKey.bind(RANGED_WEAPON_TOOLS, List.of("minecraft:bow", "minecraft:crossbow"), false);
        }

        private Items() {}

        private static TagKey<Item> tag(String path) {
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path));
        }
    }
}
