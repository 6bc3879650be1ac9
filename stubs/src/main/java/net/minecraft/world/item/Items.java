// Stand-in for Minecraft's Items, written from the mod's calls.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, each a real Item under its minecraft: id. */
public final class Items {
    private Items() {}

    private static final Map<ResourceLocation, Item> IDS = new LinkedHashMap<>();
    private static final Map<Item, ResourceLocation> KEYS = new IdentityHashMap<>();
    /** Vanilla items by id, in creation order; the item registry takes them from here. */
    public static final Map<ResourceLocation, Item> BY_ID = Collections.unmodifiableMap(IDS);
    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    /** The vanilla items' English names by translation key (the game's own language file; packs load over it). */
    public static final Map<String, String> ENGLISH = Collections.unmodifiableMap(NAMES);

    public static final Item AIR = register("air");
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON,
            new Item.Properties().component(DataComponents.ATTRIBUTE_MODIFIERS, TieredItem.attributes(6 + Tiers.IRON.getAttackDamageBonus(), -3.1))));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item ALLIUM = register("allium", new BlockItem(Blocks.ALLIUM, new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3f))));
    public static final Item AZURE_BLUET = register("azure_bluet", new BlockItem(Blocks.AZURE_BLUET, new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(food(3, 0.3f))));
    public static final Item BLUE_ICE = register("blue_ice", new BlockItem(Blocks.BLUE_ICE, new Item.Properties()));
    public static final Item BLUE_ORCHID = register("blue_orchid", new BlockItem(Blocks.BLUE_ORCHID, new Item.Properties()));
    public static final Item BONE = register("bone");
    public static final Item BONE_MEAL = register("bone_meal");
    public static final Item BOOK = register("book");
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6f))));
    /**
     * A plain item in this stub, so its translation key starts with item rather than block, unlike
     * vanilla, where cake is a block item that places the cake block.
     */
    public static final Item CAKE = register("cake", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Like several other block-like entries below (flowers, saplings, dandelion, tnt, the ore
     * blocks), this is a plain item here and not a block item as in vanilla, so it places nothing
     * and its translation key starts with item rather than block.
     */
    public static final Item CHERRY_SAPLING = register("cherry_sapling");
    /**
     * Eating it never gives Hunger in this stub, while vanilla's raw chicken gives a 30% chance of
     * Hunger.
     */
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(food(2, 0.3f))));
    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item(new Item.Properties().food(always(food(4, 0.3f)))));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(food(2, 0.1f))));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(food(8, 0.8f))));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(food(6, 0.8f))));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().food(food(2, 0.1f))));
    public static final Item CORNFLOWER = register("cornflower");
    public static final Item DANDELION = register("dandelion");
    public static final Item DIAMOND = register("diamond");
    public static final Item DIAMOND_BLOCK = register("diamond_block");
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(new Item.Properties().food(fast(food(1, 0.3f)))));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().rarity(Rarity.EPIC).food(always(food(4, 1.2f, effect(MobEffects.REGENERATION, 400, 1, 1f), effect(MobEffects.DAMAGE_RESISTANCE, 6000, 0, 1f), effect(MobEffects.FIRE_RESISTANCE, 6000, 0, 1f), effect(MobEffects.ABSORPTION, 2400, 3, 1f))))));
    public static final Item FEATHER = register("feather");
    public static final Item FIREWORK_ROCKET = register("firework_rocket");
    public static final Item FLOWER_POT = register("flower_pot", new BlockItem(Blocks.FLOWER_POT, new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item GLOWSTONE = register("glowstone");
    public static final Item GLOW_BERRIES = register("glow_berries", new Item(new Item.Properties().food(food(2, 0.1f))));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac");
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE).food(always(food(4, 1.2f, effect(MobEffects.REGENERATION, 100, 1, 1f), effect(MobEffects.ABSORPTION, 2400, 0, 1f))))));
    public static final Item GOLD_BLOCK = register("gold_block");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item HONEYCOMB = register("honeycomb");
    /**
     * It is eaten over the same 1.6 s as other food in this stub, while vanilla's honey bottle
     * takes 40 ticks and also cures poison.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).food(food(6, 0.1f))));
    public static final Item INK_SAC = register("ink_sac");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item KELP = register("kelp");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item LILAC = register("lilac");
    public static final Item LILY_OF_THE_VALLEY = register("lily_of_the_valley", new BlockItem(Blocks.LILY_OF_THE_VALLEY, new Item.Properties()));
    public static final Item LILY_PAD = register("lily_pad");
    /**
     * The potions are plain items in this stub, so none of them can be drunk or thrown, unlike
     * vanilla's potion items.
     */
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item MAGMA_CREAM = register("magma_cream");
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties().food(food(2, 0.3f))));
    /**
     * A plain item in this stub, so it cannot be drunk and clears no effects, unlike vanilla's
     * milk bucket.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_13 = register("music_disc_13", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties().food(food(2, 0.3f))));
    public static final Item NAUTILUS_SHELL = register("nautilus_shell");
    public static final Item OAK_SAPLING = register("oak_sapling");
    public static final Item ORANGE_TULIP = register("orange_tulip");
    public static final Item OXEYE_DAISY = register("oxeye_daisy", new BlockItem(Blocks.OXEYE_DAISY, new Item.Properties()));
    public static final Item PACKED_ICE = register("packed_ice", new BlockItem(Blocks.PACKED_ICE, new Item.Properties()));
    public static final Item PAINTING = register("painting");
    public static final Item PAPER = register("paper");
    public static final Item PEONY = register("peony");
    public static final Item PINK_PETALS = register("pink_petals");
    public static final Item PINK_TULIP = register("pink_tulip");
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item POISONOUS_POTATO = register("poisonous_potato", new Item(new Item.Properties().food(food(2, 0.3f, effect(MobEffects.POISON, 100, 0, 0.6f)))));
    public static final Item POPPY = register("poppy");
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(food(3, 0.3f))));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals");
    public static final Item PRISMARINE_SHARD = register("prismarine_shard");
    /**
     * Vanilla's pufferfish also gives Hunger for 300 ticks, which this stub leaves out.
     */
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(food(1, 0.1f, effect(MobEffects.POISON, 1200, 1, 1f), effect(MobEffects.CONFUSION, 300, 0, 1f)))));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(food(8, 0.3f))));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties().food(food(3, 0.3f))));
    public static final Item RED_TULIP = register("red_tulip");
    public static final Item ROSE_BUSH = register("rose_bush");
    /**
     * Vanilla's rotten flesh gives an 80% chance of Hunger when eaten, while this stub gives no
     * effect.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(food(4, 0.1f))));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(food(2, 0.1f))));
    public static final Item SEA_LANTERN = register("sea_lantern", new BlockItem(Blocks.SEA_LANTERN, new Item.Properties()));
    public static final Item SEA_PICKLE = register("sea_pickle");
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SNOW_BLOCK = register("snow_block");
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(food(2, 0.8f, effect(MobEffects.POISON, 100, 0, 1f)))));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item SPORE_BLOSSOM = register("spore_blossom");
    public static final Item SUGAR = register("sugar");
    public static final Item SUNFLOWER = register("sunflower");
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item(new Item.Properties().stacksTo(1).food(always(food(6, 0.6f)))));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties().food(food(2, 0.1f))));
    public static final Item TNT = register("tnt");
    public static final Item TORCHFLOWER = register("torchflower");
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties().food(food(1, 0.1f))));
    public static final Item WHEAT = register("wheat");
    public static final Item WHITE_TULIP = register("white_tulip", new BlockItem(Blocks.WHITE_TULIP, new Item.Properties()));
    public static final Item WITHER_ROSE = register("wither_rose");
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new WrittenBookItem(new Item.Properties().stacksTo(16)));

    static {
        // Vanilla's item tag data for the items here (the host has no vanilla data pack).
        net.minecraft.tags.TagKey.bind(net.minecraft.tags.ItemTags.FLOWERS, List.of("minecraft:dandelion", "minecraft:poppy",
                "minecraft:blue_orchid", "minecraft:allium", "minecraft:azure_bluet", "minecraft:red_tulip", "minecraft:orange_tulip",
                "minecraft:white_tulip", "minecraft:pink_tulip", "minecraft:oxeye_daisy", "minecraft:cornflower",
                "minecraft:lily_of_the_valley", "minecraft:wither_rose", "minecraft:torchflower", "minecraft:sunflower",
                "minecraft:lilac", "minecraft:peony", "minecraft:rose_bush", "minecraft:pink_petals", "minecraft:spore_blossom"), false);
        // Only the swords and the axe registered here are bound, while vanilla's tags cover every
        // tier; vanilla's flowers tag also holds more entries than the list above.
        net.minecraft.tags.TagKey.bind(net.minecraft.tags.ItemTags.SWORDS, List.of("minecraft:iron_sword", "minecraft:diamond_sword"), false);
        net.minecraft.tags.TagKey.bind(net.minecraft.tags.ItemTags.AXES, List.of("minecraft:iron_axe"), false);
        // Iron armour a player would put on a companion, one piece per slot (iron_helmet ... iron_boots).
        Holder<ArmorMaterial> iron = new Holder.Reference<>(net.minecraft.resources.ResourceKey.create(net.minecraft.resources.ResourceKey
                .createRegistryKey(ResourceLocation.withDefaultNamespace("armor_material")), ResourceLocation.withDefaultNamespace("iron")), new ArmorMaterial());
        int[] ironArmor = {2, 6, 5, 2}; // armour points per piece, helmet to boots
        // No durability is set, so these pieces stack to 64 and never wear, unlike vanilla iron
        // armour, which stacks to 1 and takes damage.
        for (ArmorItem.Type type : ArmorItem.Type.values()) register("iron_" + type.name().toLowerCase(java.util.Locale.ROOT), new ArmorItem(iron, type,
                new Item.Properties().component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY.withModifierAdded(Attributes.ARMOR,
                        new AttributeModifier(ResourceLocation.withDefaultNamespace("armor." + type.name().toLowerCase(java.util.Locale.ROOT)),
                                ironArmor[type.ordinal()], AttributeModifier.Operation.ADD_VALUE), type.getSlot()))));
    }

    // ---- vanilla food values: nutrition, saturation = nutrition * modifier * 2, 1.6 s to eat ----

    private static FoodProperties food(int nutrition, float modifier, FoodProperties.PossibleEffect... effects) {
        return new FoodProperties(nutrition, nutrition * modifier * 2f, false, 1.6f, List.of(effects));
    }

    private static FoodProperties fast(FoodProperties f) {
        return new FoodProperties(f.nutrition(), f.saturation(), f.canAlwaysEat(), 0.8f, f.effects());
    }

    private static FoodProperties always(FoodProperties f) {
        return new FoodProperties(f.nutrition(), f.saturation(), true, f.eatSeconds(), f.effects());
    }

    private static FoodProperties.PossibleEffect effect(Holder<MobEffect> effect, int duration, int amplifier, float chance) {
        return new FoodProperties.PossibleEffect(() -> new MobEffectInstance(effect, duration, amplifier), chance);
    }

    private static Item register(String name) { return register(name, new Item(new Item.Properties())); }

    private static Item register(String name, Item item) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        IDS.put(id, item);
        KEYS.put(item, id);
        // English name, as the game's language file gives it ("golden_apple" -> "Golden Apple").
        StringBuilder english = new StringBuilder();
        // Every word is capitalised, so lily_of_the_valley gives "Lily Of The Valley" and tnt
        // gives "Tnt", while the game's language file has "Lily of the Valley" and "TNT".
        for (String word : name.split("_")) english.append(english.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        NAMES.put((item instanceof BlockItem ? "block" : "item") + ".minecraft." + name, english.toString());
        Component.TRANSLATIONS.putIfAbsent((item instanceof BlockItem ? "block" : "item") + ".minecraft." + name, english.toString());
        return item;
    }

    /** The id an item is registered under (vanilla here, mod items in the item registry). */
    public static ResourceLocation idOf(Item item) {
        ResourceLocation id = KEYS.get(item);
        if (id == null) id = BuiltInRegistries.ITEM.getKey(item);
        return id != null ? id : ResourceLocation.withDefaultNamespace("air");
    }

    /** The item under an id (vanilla or registered by the mod), or AIR. */
    public static Item byId(ResourceLocation id) {
        Item item = IDS.get(id);
        if (item == null) item = BuiltInRegistries.ITEM.get(id);
        return item != null ? item : AIR;
    }
}
