/*
 * Holds the companion roster in an insertion-ordered map that bootstrap clears and refills through
 * register. Callers then read it through get, getOrMissing and all, so bootstrap has to run before
 * any lookup. Until then, get returns empty and getOrMissing returns MISSING for every id. Side
 * tables answer per-companion questions by other keys: forms by full id, model heights by model
 * id, credits by path, and links by author name. isBuiltin and isHeldBack sort ids by namespace
 * and path. Being held back does not keep a profile out of the map.
 */
package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.BuildFlags;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.stat.CompanionIdentity;
import com.lanvetix.wanderers.companion.stat.StatKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Items;

/**
 * The companion roster, keyed by the {@link ResourceLocation} each profile is
 * registered under.
 */
public final class CompanionRegistry {
    /** Returned by {@link #getOrMissing} for ids with no registered profile. */
    public static final CompanionProfile MISSING = new CompanionProfile(
            ResourceLocation.fromNamespaceAndPath("wanderers", "missing"),
            "Missing Companion", "", "", "", "", false,
            CompanionStats.DEFAULT, CompanionIdentity.DEFAULT, RecruitReq.NONE,
            GiftTaste.DEFAULT);

    /**
     * A LinkedHashMap keeps all() in registration order, rem first. Registering an id that is
     * already present replaces its profile but keeps its original position.
     */
    private static final Map<ResourceLocation, CompanionProfile> PROFILES = new LinkedHashMap<>();

    private CompanionRegistry() {}

    /**
     * Rebuilds the whole roster. Any profile added through register before this call is dropped by
     * the clear below.
     */
    public static void bootstrap() {
        // Clearing makes a second bootstrap give the same roster rather than duplicates. FORMS is
        // not cleared, but its single put overwrites the same key, so it still holds one entry.
        PROFILES.clear();

        // Record slots: (maxHealth, moveSpeed, attackDamage, armor, knockbackResist, followRange).
        register(new CompanionProfile(
                id("rem"), "Rem", "Re:Zero", "Wrenfield", "Lanternby02", "",
                true,
                new CompanionStats(24.0, 0.3, 3.0, 1.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.ATTACK_DAMAGE, false, Map.of()),
                RecruitReq.of(Items.IRON_INGOT),
                new GiftTaste(
                        Set.of(Items.CAKE, Items.COOKIE, Items.SWEET_BERRIES, Items.SUGAR,
                                Items.PACKED_ICE, Items.IRON_INGOT),
                        Set.of(Items.BREAD, Items.MILK_BUCKET, Items.WHEAT, Items.APPLE, Items.BLUE_ICE),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO, Items.SPIDER_EYE))));

        // The kokomi path is in ColumbinaQuest's specific set, so keyFor maps this id to the form
        // "kokomi".
        register(new CompanionProfile(
                id("kokomi"), "Sangonomiya Kokomi", "Genshin Impact", "Wrenfield", "Pebblewick", "", true,
                new CompanionStats(22.0, 0.3, 2.0, 0.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.MAX_HEALTH, true, Map.of(StatKey.HEALING_POWER, 1.2)),
                RecruitReq.of(Items.WRITABLE_BOOK),
                new GiftTaste(
                        Set.of(Items.HEART_OF_THE_SEA, Items.NAUTILUS_SHELL, Items.PRISMARINE_CRYSTALS,
                                Items.TROPICAL_FISH, Items.BOOK, Items.WRITABLE_BOOK, Items.KELP),
                        Set.of(Items.COD, Items.SALMON, Items.SEA_PICKLE, Items.PRISMARINE_SHARD,
                                Items.INK_SAC, Items.LILY_PAD),
                        Set.of(Items.PUFFERFISH, Items.ROTTEN_FLESH, Items.POISONOUS_POTATO))));

        // ItemTags.FLOWERS makes the recruit requirement a tag rather than one item.
        register(new CompanionProfile(
                id("emilia"), "Emilia", "Re:Zero", "Wrenfield", "Pebblewick", "", true,
                new CompanionStats(20.0, 0.3, 1.0, 0.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.ABILITY_POWER, false, Map.of(StatKey.ABILITY_POWER, 1.1)),
                RecruitReq.ofTag(ItemTags.FLOWERS),
                new GiftTaste(
                        Set.of(Items.BLUE_ORCHID, Items.ALLIUM, Items.LILY_OF_THE_VALLEY,
                                Items.PACKED_ICE, Items.BLUE_ICE, Items.CAKE),
                        Set.of(Items.SNOWBALL, Items.SNOW_BLOCK, Items.WHITE_TULIP, Items.APPLE, Items.SWEET_BERRIES),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO, Items.MAGMA_CREAM))));

        // What gets stored is the profile returned by awakening(), keyed by that returned
        // profile's id().
        register(new CompanionProfile(
                id("furina"), "Furina", "Genshin Impact", "Thistlemoor", "QuietOtter", "", true,
                new CompanionStats(26.0, 0.32, 2.5, 0.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.MAX_HEALTH, false, Map.of()),
                RecruitReq.of(Items.CAKE),
                new GiftTaste(
                        Set.of(Items.CAKE, Items.COOKIE, Items.PUMPKIN_PIE,
                                Items.HEART_OF_THE_SEA, Items.GOLDEN_APPLE),
                        Set.of(Items.SUGAR, Items.SWEET_BERRIES, Items.COD, Items.SALMON, Items.PRISMARINE_CRYSTALS),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO, Items.DRIED_KELP))).awakening());

        // The ram path is also a specific dream form in ColumbinaQuest; keyFor("wanderers:ram")
        // gives "ram".
        register(new CompanionProfile(
                id("ram"), "Ram", "Re:Zero", "Wrenfield", "Lanternby02", "", true,
                new CompanionStats(20.0, 0.32, 2.5, 0.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.ABILITY_POWER, false,
                        Map.of(StatKey.ABILITY_POWER, 1.05, StatKey.CRIT_RATE, 0.10, StatKey.CRIT_DMG, 0.85)),
                RecruitReq.of(Items.SUGAR),
                new GiftTaste(
                        Set.of(Items.CAKE, Items.COOKIE, Items.SWEET_BERRIES, Items.SUGAR,
                                Items.PUMPKIN_PIE, Items.GLOW_BERRIES),
                        Set.of(Items.BREAD, Items.APPLE, Items.MILK_BUCKET, Items.HONEY_BOTTLE),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO, Items.DIRT))));

        // Puck is paired with Emilia.
        register(new CompanionProfile(
                id("puck"), "Puck", "Re:Zero", "FrostLedger", "FrostLedger", "", true,
                new CompanionStats(18.0, 0.32, 2.0, 0.0, 0.3, 24.0),
                new CompanionIdentity(StatKey.HEALING_POWER, false, Map.of()),
                RecruitReq.NONE,
                new GiftTaste(
                        Set.of(Items.COOKIE, Items.CAKE, Items.SWEET_BERRIES, Items.GLOW_BERRIES,
                                Items.COD, Items.SALMON),
                        Set.of(Items.MILK_BUCKET, Items.APPLE, Items.TROPICAL_FISH, Items.SUGAR),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO, Items.PUFFERFISH)),
                id("emilia")));

        // The columbina path is not in ColumbinaQuest's specific set, so her own dream key falls
        // back to GENERIC_KEY.
        register(new CompanionProfile(
                id("columbina"), "Columbina", "Genshin Impact", "FrostLedger", "Brightharbor", "", true,
                new CompanionStats(20.0, 0.3, 1.0, 0.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.ABILITY_POWER, false,
                        Map.of(StatKey.ABILITY_POWER, 1.05, StatKey.CRIT_RATE, 0.0)),
                RecruitReq.of(Items.GLOWSTONE),
                new GiftTaste(
                        Set.of(Items.GLOWSTONE, Items.SEA_LANTERN, Items.HEART_OF_THE_SEA,
                                Items.GLOW_BERRIES, Items.AMETHYST_SHARD, Items.NAUTILUS_SHELL),
                        Set.of(Items.GLOW_INK_SAC, Items.PRISMARINE_CRYSTALS, Items.LAPIS_LAZULI,
                                Items.HONEY_BOTTLE, Items.LILY_OF_THE_VALLEY),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO, Items.DIRT))));

        // This model is taller than the default: heightOf("rose_quartz") gives 2.5F.
        register(new CompanionProfile(
                id("rose_quartz"), "Rose Quartz", "Steven Universe", "MAPLEGROVE", "MAPLEGROVE", "", true,
                new CompanionStats(30.0, 0.28, 3.5, 3.0, 0.3, 24.0),
                new CompanionIdentity(StatKey.ATTACK_DAMAGE, false, Map.of()),
                RecruitReq.NONE,
                new GiftTaste(
                        Set.of(Items.ROSE_BUSH, Items.PINK_PETALS, Items.PEONY, Items.PINK_TULIP,
                                Items.POPPY, Items.CHERRY_SAPLING, Items.SWEET_BERRIES,
                                Items.CAKE, Items.COOKIE),
                        Set.of(Items.DANDELION, Items.CORNFLOWER, Items.OXEYE_DAISY,
                                Items.AZURE_BLUET, Items.BLUE_ORCHID, Items.ALLIUM,
                                Items.LILY_OF_THE_VALLEY, Items.ORANGE_TULIP, Items.WHITE_TULIP,
                                Items.RED_TULIP, Items.LILAC, Items.SUNFLOWER, Items.TORCHFLOWER,
                                Items.SPORE_BLOSSOM, Items.GLOW_BERRIES, Items.OAK_SAPLING,
                                Items.BONE_MEAL, Items.HONEY_BOTTLE, Items.HONEYCOMB, Items.APPLE,
                                Items.BREAD, Items.PUMPKIN_PIE, Items.MELON_SLICE,
                                Items.NAUTILUS_SHELL, Items.WRITABLE_BOOK, Items.PAINTING,
                                Items.FLOWER_POT, Items.MUSIC_DISC_13, Items.MUSIC_DISC_CAT),
                        Set.of(Items.WITHER_ROSE, Items.TNT, Items.WITHER_SKELETON_SKULL,
                                Items.ROTTEN_FLESH, Items.DIAMOND, Items.DIAMOND_BLOCK))));

        // The key is the full wanderers:rose_quartz id. The value is a bare model id:
        // heightOf("pink_diamond") gives 3.5F and formDisplayName turns it into "Pink Diamond".
        FORMS.put(id("rose_quartz"), List.of("pink_diamond"));

        // The cartethyia path is in IN_PROGRESS. It is still registered and returned by all(), but
        // isHeldBack reports true unless PREVIEW_ROSTER is set.
        register(new CompanionProfile(
                id("cartethyia"), "Cartethyia", "Wuthering Waves", "Cinderloom", "Cinderloom", "", true,
                new CompanionStats(24.0, 0.3, 3.5, 1.0, 0.1, 24.0),
                new CompanionIdentity(StatKey.MAX_HEALTH, false, Map.of()),
                RecruitReq.NONE,
                new GiftTaste(
                        Set.of(Items.LILY_OF_THE_VALLEY, Items.WRITABLE_BOOK),
                        Set.of(Items.BOOK, Items.BREAD, Items.SWEET_BERRIES, Items.WHITE_TULIP, Items.OXEYE_DAISY),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO))));

        // Held back in the same way as cartethyia, because the path is in IN_PROGRESS.
        register(new CompanionProfile(
                id("yae_miko"), "Yae Miko", "Genshin Impact", "Harrowmere", "Harrowmere", "", true,
                new CompanionStats(20.0, 0.3, 2.0, 0.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.ABILITY_POWER, false, Map.of(StatKey.ABILITY_POWER, 1.05)),
                RecruitReq.NONE,
                new GiftTaste(
                        Set.of(Items.WRITABLE_BOOK, Items.COOKED_SALMON),
                        Set.of(Items.BOOK, Items.CHERRY_SAPLING, Items.PINK_PETALS, Items.SWEET_BERRIES),
                        Set.of(Items.ROTTEN_FLESH, Items.POISONOUS_POTATO))));

        // Also listed in IN_PROGRESS, so it is held back without the preview flag.
        register(new CompanionProfile(
                id("raiden_shogun"), "Raiden Shogun", "Genshin Impact", "Harrowmere", "Harrowmere", "", true,
                new CompanionStats(26.0, 0.3, 3.5, 1.0, 0.1, 24.0),
                new CompanionIdentity(StatKey.ATTACK_DAMAGE, false, Map.of()),
                RecruitReq.NONE,
                new GiftTaste(
                        Set.of(Items.CAKE, Items.PUMPKIN_PIE),
                        Set.of(Items.COOKIE, Items.HONEY_BOTTLE, Items.IRON_SWORD, Items.CHERRY_SAPLING),
                        Set.of(Items.ROTTEN_FLESH, Items.COOKED_BEEF))));

        // The last IN_PROGRESS entry. Like the others, it still counts toward the size logged
        // below.
        register(new CompanionProfile(
                id("harley_quinn"), "Harley Quinn", "Batman: Arkham", "Wrenfield", "Wrenfield", "", true,
                new CompanionStats(16.0, 0.36, 4.0, 0.0, 0.0, 24.0),
                new CompanionIdentity(StatKey.ATTACK_DAMAGE, false,
                        Map.of(StatKey.CRIT_RATE, 0.25, StatKey.CRIT_DMG, 0.75)),
                RecruitReq.of(Items.TNT),
                new GiftTaste(
                        Set.of(Items.CAKE, Items.COOKIE, Items.TNT, Items.FIREWORK_ROCKET, Items.PUMPKIN_PIE),
                        Set.of(Items.SUGAR, Items.SWEET_BERRIES, Items.GUNPOWDER, Items.BONE,
                                Items.POPPY, Items.RED_TULIP,
                                Items.HONEY_BOTTLE, Items.MUSIC_DISC_CAT),
                        Set.of(Items.WRITABLE_BOOK, Items.ROTTEN_FLESH, Items.POISONOUS_POTATO))));

        // Logged after every register call. With nothing else registering, this reports 12,
        // held-back profiles included.
        Wanderers.LOGGER.info("[Wanderers] Loaded {} companion profile(s).", PROFILES.size());
    }

    /** Alternate forms per base companion, by form id. */
    private static final Map<ResourceLocation, List<String>> FORMS = new HashMap<>();

    /** The forms this companion has. Empty for every base-only companion. */
    public static List<String> formsOf(ResourceLocation id) {
        // An id without forms gets an immutable empty list rather than null, so callers can
        // iterate without checking.
        return FORMS.getOrDefault(id, List.of());
    }

    /**
     * Used for a null model id and for any model id not in MODEL_HEIGHTS.
     */
    public static final float DEFAULT_HEIGHT = 1.8F;

    /** Model heights that differ from {@link #DEFAULT_HEIGHT}, by model id. */
    private static final Map<String, Float> MODEL_HEIGHTS = Map.of(
            "rose_quartz", 2.5F,
            "pink_diamond", 3.5F);

    /** Extra credits by companion path: {animation author, VFX author},
     *  "" where there is none. */
    private static final Map<String, String[]> EXTRA_CREDITS = Map.of(
            "columbina", new String[] {"", "Kestrel"},
            "rose_quartz", new String[] {"MAPLEGROVE & Wrenfield", ""},
            "cartethyia", new String[] {"Cinderloom", "Cinderloom"},
            "yae_miko", new String[] {"Harrowmere", ""},
            "raiden_shogun", new String[] {"Harrowmere", ""},
            "harley_quinn", new String[] {"Rocksteady (retargeted)", ""});

    /** Public links for credited authors, by author name. */
    private static final Map<String, String> AUTHOR_LINKS = Map.of(
            "Cinderloom", "https://cinderloom.example/",
            "Harrowmere", "https://harrowmere.example/");

    public static String authorLink(String author) {
        // Map.of maps throw on a null key lookup, so null is answered first. Names that have no
        // link also return null.
        return author == null ? null : AUTHOR_LINKS.get(author);
    }

    /** Animation author by companion path, or "" if none. */
    public static String animationAuthor(ResourceLocation id) {
        // The two-empty fallback keeps index 0 valid for every path. Only the path is matched. For
        // example, columbina gives "" here.
        return EXTRA_CREDITS.getOrDefault(id.getPath(), new String[] {"", ""})[0];
    }

    /** VFX author by companion path, or "" if none. */
    public static String vfxAuthor(ResourceLocation id) {
        // Columbina has a non-empty VFX entry while her animation slot is "". rose_quartz gives ""
        // here, and unlisted paths give "" from the fallback.
        return EXTRA_CREDITS.getOrDefault(id.getPath(), new String[] {"", ""})[1];
    }

    /** Height by model id; anything not listed is the default. */
    public static float heightOf(String modelId) {
        // The null check comes first because Map.of maps reject null keys. For example,
        // "pink_diamond" gives 3.5F and "rem" gives 1.8F.
        return modelId == null ? DEFAULT_HEIGHT : MODEL_HEIGHTS.getOrDefault(modelId, DEFAULT_HEIGHT);
    }

    /**
     * The display name for a form id: underscores become spaces and each word
     * is capitalized ({@code "pink_diamond"} → {@code "Pink Diamond"}).
     */
    public static String formDisplayName(String form) {
        // Null and empty input both give "" rather than throwing.
        if (form == null || form.isEmpty()) return "";
        // Each input char turns into exactly one output char, so the final length equals
        // form.length().
        StringBuilder out = new StringBuilder(form.length());
        // Starts true so the first character is uppercased.
        boolean capital = true;
        for (char c : form.toCharArray()) {
            // Every underscore becomes a space and arms capitalization for the next char. A
            // doubled underscore therefore gives two spaces, and a leading one gives a leading
            // space.
            if (c == '_') {
                out.append(' ');
                capital = true;
            } else {
                // Only a char after the start or after an underscore changes case; the rest keep
                // their case, so "PINK_x" gives "PINK X".
                out.append(capital ? Character.toUpperCase(c) : c);
                capital = false;
            }
        }
        return out.toString();
    }

    public static void register(CompanionProfile profile) {
        // Replaces any profile with the same id. A call made before bootstrap is undone by
        // bootstrap's clear.
        PROFILES.put(profile.id(), profile);
    }

    public static Optional<CompanionProfile> get(ResourceLocation id) {
        // Empty for unknown ids. Callers that need a profile regardless use getOrMissing.
        return Optional.ofNullable(PROFILES.get(id));
    }

    public static CompanionProfile getOrMissing(ResourceLocation id) {
        // Every unknown id gets the one shared MISSING instance, so CompanionNames.familiar shows
        // "Missing Companion" for them.
        return PROFILES.getOrDefault(id, MISSING);
    }

    public static Collection<CompanionProfile> all() {
        // A read-only view of the live map: later register calls or a bootstrap clear show through
        // it, and its order is registration order.
        return Collections.unmodifiableCollection(PROFILES.values());
    }

    private static ResourceLocation id(String path) {
        // All roster ids here share the wanderers namespace, which isBuiltin and isHeldBack
        // require.
        return ResourceLocation.fromNamespaceAndPath("wanderers", path);
    }

    /** First-party companion paths that count as built in; currently none. */
    private static final Set<String> BUILTIN = Set.of();

    /** True for a {@code wanderers}-namespace id listed in {@link #BUILTIN}
     *  that isn't held back. */
    public static boolean isBuiltin(ResourceLocation id) {
        // BUILTIN is empty, so contains fails and this returns false for every id. A path would
        // have to be added to BUILTIN and pass isHeldBack before any id counts.
        return WANDERERS_ID.equals(id.getNamespace())
                && BUILTIN.contains(id.getPath())
                && !isHeldBack(id);
    }

    /**
     * True for a {@code wanderers}-namespace id listed in {@link #IN_PROGRESS},
     * unless {@link BuildFlags#PREVIEW_ROSTER} is set.
     */
    public static boolean isHeldBack(ResourceLocation id) {
        // Ids from other namespaces are never held back, even if their path matches a listed one.
        if (!WANDERERS_ID.equals(id.getNamespace())) return false;
        // Example: wanderers:yae_miko gives true while PREVIEW_ROSTER is false, and false once it
        // is set. wanderers:rem is never held back.
        return IN_PROGRESS.contains(id.getPath()) && !BuildFlags.PREVIEW_ROSTER;
    }

    /**
     * A compile-time constant, so the earlier methods can use it regardless of field order. It
     * matches the namespace that id() builds.
     */
    private static final String WANDERERS_ID = "wanderers";

    /** Roster members held back unless {@link BuildFlags#PREVIEW_ROSTER} is set. */
    private static final Set<String> IN_PROGRESS =
            Set.of("cartethyia", "yae_miko", "raiden_shogun", "harley_quinn");
}
