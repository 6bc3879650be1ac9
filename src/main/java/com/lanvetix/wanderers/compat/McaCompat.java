package com.lanvetix.wanderers.compat;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/**
 * Optional, soft-dependency integration with Minecraft Comes Alive.
 *
 * <p>All access here is reflective. The lookups are gated by
 * {@code ModList.get().isLoaded("mca")} and the handles are resolved once at
 * class init. Every reflective call is wrapped: on any failure a reader logs
 * one warning and returns {@code null}, which callers treat as "absent".
 */
public final class McaCompat {

    public static final String MOD_ID = "mca";

    /**
     * Concurrent because readers may run on more than one thread; it holds the reader labels that
     * have already warned, so each label logs at most once per run.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * True only when every core lookup below resolved; the reward and mood handles can still be
     * null while this is true.
     */
    private static final boolean AVAILABLE;

    // EntityRelationship.of(Entity) / isMarried() / getPartnerName()
    private static final Method REL_OF;
    private static final Method REL_IS_MARRIED;
    private static final Method REL_PARTNER_NAME;

    // VillagerLike.getVillagerBrain() / getAgeState(); VillagerBrain.getMemoriesForPlayer(Player) / getPersonality()
    private static final Class<?> VILLAGER_LIKE;
    private static final Method VILLAGER_AGE;
    private static final Method VILLAGER_BRAIN;
    private static final Method BRAIN_MEMORIES;
    private static final Method BRAIN_PERSONALITY;

    // Memories.getHearts()
    private static final Method MEMORIES_HEARTS;

    // Village.findNearest(Entity) / getName(); PlayerSaveData.getIfPresent(ServerLevel, UUID)
    private static final Method VILLAGE_NEAREST;
    private static final Method VILLAGE_NAME;
    private static final Method PLAYER_DATA_GET;

    // VillagerBrain.rewardHearts(ServerPlayer, int) / modifyMoodValue(int) — loaded
    // separately so that a miss here does not switch off the rest of the integration.
    private static final Method BRAIN_REWARD_HEARTS;
    private static final Method BRAIN_MODIFY_MOOD;

    static {
        // Handles are gathered in locals and copied to the finals once at the end, so each static
        // final is assigned exactly once whether or not the lookups throw.
        boolean ok = false;
        Method relOf = null, relMarried = null, relPartner = null;
        Class<?> villagerLike = null;
        Method brain = null, memories = null, personality = null, hearts = null;
        Method age = null;
        Method nearest = null, villageName = null, playerData = null;
        Method rewardHearts = null, modifyMood = null;

        try {
            // Checked before any Class.forName, so no MCA class is touched when the mod is absent.
            if (ModList.get().isLoaded(MOD_ID)) {
                Class<?> rel = Class.forName(
                        "net.conczin.mca.entity.ai.relationship.EntityRelationship");
                villagerLike = Class.forName("net.conczin.mca.entity.VillagerLike");
                Class<?> vbrain = Class.forName("net.conczin.mca.entity.ai.brain.VillagerBrain");
                Class<?> memoriesClass = Class.forName("net.conczin.mca.entity.ai.Memories");
                Class<?> village = Class.forName("net.conczin.mca.server.world.data.Village");
                Class<?> psd = Class.forName("net.conczin.mca.server.world.data.PlayerSaveData");

                relOf = rel.getMethod("of", Entity.class);
                relMarried = rel.getMethod("isMarried");
                relPartner = rel.getMethod("getPartnerName");

                brain = villagerLike.getMethod("getVillagerBrain");
                age = villagerLike.getMethod("getAgeState");
                memories = vbrain.getMethod("getMemoriesForPlayer", Player.class);
                personality = vbrain.getMethod("getPersonality");
                hearts = memoriesClass.getMethod("getHearts");

                nearest = village.getMethod("findNearest", Entity.class);
                villageName = village.getMethod("getName");
                playerData = psd.getMethod("getIfPresent", ServerLevel.class, UUID.class);

                // Set only after every core lookup succeeded; a throw part way leaves this false,
                // and AVAILABLE then gates any handle that did resolve.
                ok = true;
                Wanderers.LOGGER.info(
                        "[Wanderers] Minecraft Comes Alive found — companions will notice its villagers.");
                // Loaded last: missing reward/mood methods only disable those two
                // calls; the lookups above remain intact.
                try {
                    // Resolved after ok is set, so a miss here leaves AVAILABLE true and only
                    // these two handles null.
                    rewardHearts = vbrain.getMethod("rewardHearts", ServerPlayer.class, int.class);
                    modifyMood = vbrain.getMethod("modifyMoodValue", int.class);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Wanderers.LOGGER.info(
                            "[Wanderers] MCA's rewardHearts/modifyMoodValue have moved — companions "
                            + "will still talk to villagers, they just will not warm them to you. ({})",
                            e.toString());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Wanderers.LOGGER.warn(
                    "[Wanderers] Minecraft Comes Alive is installed but its API has moved ({}). "
                    + "Village lines are switched off; nothing else is affected.", e.toString());
        }

        AVAILABLE = ok;
        REL_OF = relOf;
        REL_IS_MARRIED = relMarried;
        REL_PARTNER_NAME = relPartner;
        VILLAGER_LIKE = villagerLike;
        VILLAGER_AGE = age;
        VILLAGER_BRAIN = brain;
        BRAIN_MEMORIES = memories;
        BRAIN_PERSONALITY = personality;
        MEMORIES_HEARTS = hearts;
        VILLAGE_NEAREST = nearest;
        VILLAGE_NAME = villageName;
        PLAYER_DATA_GET = playerData;
        BRAIN_REWARD_HEARTS = rewardHearts;
        BRAIN_MODIFY_MOOD = modifyMood;
    }

    private McaCompat() {}

    /** Whether MCA is loaded and the core reflective lookups resolved. */
    public static boolean present() {
        return AVAILABLE;
    }

    /** The player's current hearts with {@code villager}, or {@code null} if unknowable. */
    public static Integer hearts(Villager villager, ServerPlayer player) {
        // Null for a non-MCA villager, a null villager, or MCA unavailable, with no warning logged
        // in those cases.
        Object brain = brainOf(villager);
        if (brain == null || player == null) {
            return null;
        }
        try {
            Object memories = BRAIN_MEMORIES.invoke(brain, player);
            // A non-Integer result throws ClassCastException, which is caught below and reported
            // like any other failure.
            return memories == null ? null : (Integer) MEMORIES_HEARTS.invoke(memories);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("hearts", e);
        }
    }

    private static Object brainOf(Villager villager) {
        // Plain villagers that are not MCA VillagerLike instances are treated as absent, not as a
        // failure.
        if (!AVAILABLE || villager == null || !VILLAGER_LIKE.isInstance(villager)) {
            return null;
        }
        try {
            return VILLAGER_BRAIN.invoke(villager);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("villager brain", e);
        }
    }

    /** The villager's current age state name, lower-cased, or {@code null}. */
    public static String ageState(Villager villager) {
        if (!AVAILABLE || villager == null || !VILLAGER_LIKE.isInstance(villager)) {
            return null;
        }
        try {
            Object state = VILLAGER_AGE.invoke(villager);
            // A non-enum result degrades to null without a warning.
            return state instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("age state", e);
        }
    }

    /** Whether the given villager is a pre-adult age state ({@code baby}, {@code toddler} or {@code child}). */
    public static boolean isChild(Villager villager) {
        String state = ageState(villager);
        // Literals go first so a null state simply yields false.
        return "baby".equals(state) || "toddler".equals(state) || "child".equals(state);
    }

    /** The villager's MCA personality name, lower-cased, or {@code null}. */
    public static String personality(Villager villager) {
        Object brain = brainOf(villager);
        if (brain == null) {
            return null;
        }
        try {
            Object value = BRAIN_PERSONALITY.invoke(brain);
            return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("personality", e);
        }
    }

    /** Whether {@code villager} is married, or {@code null} if unknowable. */
    public static Boolean married(Villager villager) {
        // A villager is an Entity, so marriedOf resolves it through EntityRelationship.of first.
        return marriedOf(villager);
    }

    /** Whether the player is married (to anyone), or {@code null} if unknowable. */
    public static Boolean playerMarried(ServerPlayer player) {
        // The save-data relationship is not an Entity, so marriedOf queries it directly.
        return marriedOf(playerRelationship(player));
    }

    /** The player's partner's display name, or {@code null} if unknowable. */
    public static String playerPartnerName(ServerPlayer player) {
        Object relationship = playerRelationship(player);
        if (relationship == null) {
            return null;
        }
        try {
            Object partner = REL_PARTNER_NAME.invoke(relationship);
            // Only an Optional holding a Component yields a name; any other shape counts as
            // unknown.
            if (!(partner instanceof Optional<?> opt) || opt.isEmpty()
                    || !(opt.get() instanceof Component name)) {
                return null;
            }
            return name.getString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("partner name", e);
        }
    }

    /** The name of the MCA village nearest {@code companion}, or {@code null} when unknown or MCA is absent. */
    public static String villageName(CompanionEntity companion) {
        // Client-side companions always get null.
        if (!AVAILABLE || companion == null || companion.level().isClientSide()) {
            return null;
        }
        try {
            // findNearest is static, so the receiver is null.
            Object nearest = VILLAGE_NEAREST.invoke(null, companion);
            if (!(nearest instanceof Optional<?> found) || found.isEmpty()) {
                return null;
            }
            Object name = VILLAGE_NAME.invoke(found.get());
            // A blank name counts as unknown, so the caller's fallback phrase is used instead.
            return name instanceof String s && !s.isBlank() ? s : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("village name", e);
        }
    }

    /**
     * Gives {@code villager} {@code amount} hearts from {@code player}, using
     * MCA's own reward path. Returns {@code true} only when the reward actually
     * went through.
     */
    public static boolean rewardHearts(Villager villager, ServerPlayer player, int amount) {
        // When the handle never resolved, brainOf is skipped entirely; a zero amount returns false
        // without invoking MCA.
        Object brain = BRAIN_REWARD_HEARTS == null ? null : brainOf(villager);
        if (brain == null || player == null || amount == 0) {
            return false;
        }
        try {
            BRAIN_REWARD_HEARTS.invoke(brain, player, amount);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The null from failed is discarded; the caller only sees false.
            failed("reward hearts", e);
            return false;
        }
    }

    /** Lifts (or, negative, knocks down) the villager's mood. Same gating as {@link #rewardHearts}. */
    public static boolean cheerUp(Villager villager, int amount) {
        Object brain = BRAIN_MODIFY_MOOD == null ? null : brainOf(villager);
        if (brain == null || amount == 0) {
            return false;
        }
        try {
            BRAIN_MODIFY_MOOD.invoke(brain, amount);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed("modify mood", e);
            return false;
        }
    }

    /** Whether hearts and mood can be paid out at all (MCA present and its reward methods resolved). */
    public static boolean canPayDividend() {
        // Both handles are required, since a payout uses hearts and mood together.
        return AVAILABLE && BRAIN_REWARD_HEARTS != null && BRAIN_MODIFY_MOOD != null;
    }

    private static Object playerRelationship(ServerPlayer player) {
        // getIfPresent takes a ServerLevel, so a player on a client level yields null.
        if (!AVAILABLE || player == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        try {
            Object data = PLAYER_DATA_GET.invoke(null, level, player.getUUID());
            // An empty Optional means the player has no MCA save data and reads as unknown.
            return data instanceof Optional<?> opt ? opt.orElse(null) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("player data", e);
        }
    }

    private static Boolean marriedOf(Object subject) {
        if (!AVAILABLE || subject == null) {
            return null;
        }
        try {
            Object relationship = subject;
            // Entities go through EntityRelationship.of; any other subject is taken to be a
            // relationship already.
            if (subject instanceof Entity entity) {
                Object optional = REL_OF.invoke(null, entity);
                if (!(optional instanceof Optional<?> opt) || opt.isEmpty()) {
                    return null;
                }
                relationship = opt.get();
            }
            // A null result passes through the cast and comes back as unknown.
            return (Boolean) REL_IS_MARRIED.invoke(relationship);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return failed("marriage", e);
        }
    }

    /**
     * The single funnel for every reflective failure: warn once per reader and
     * degrade to {@code null}. Generic so each caller returns its own type.
     */
    private static <T> T failed(String what, Throwable e) {
        // add returns false for a label already seen; the labels are fixed literals, so the set
        // stays small.
        if (WARNED.add(what)) {
            Wanderers.LOGGER.warn(
                    "[Wanderers] Could not read MCA {} ({}) — that detail is off from here on.",
                    what, e.toString());
        }
        return null;
    }
}
