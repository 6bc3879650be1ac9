package com.lanvetix.wanderers.companion.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.WandererArrival;
import com.lanvetix.wanderers.companion.senses.PlayerActivity;
import com.lanvetix.wanderers.compat.McaCompat;
import com.lanvetix.wanderers.compat.Villagers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Evaluates a {@linkplain PlayerComment comment's} condition object against a companion and the player at
 * the moment of talking. Every key in the condition must be met; an unrecognized key or a value that
 * cannot be used fails closed (the comment stays silent) and is logged once rather than on every check.
 */
public final class CommentConditions {
    /** Half-extent (±blocks) of the {@code near_block} scan box. */
    private static final int NEAR_BLOCK_RADIUS = 3;
    /** Y at or above which {@code high_altitude} holds. */
    private static final double HIGH_ALTITUDE_Y = 100.0;
    /** Ticks in one Minecraft day. */
    private static final long MC_DAY = 24_000L;

    /**
     * Keys already logged: bare keys for unknown conditions, "!" plus key for unusable values,
     * key=id for unregistered ids. The set is concurrent and never cleared, so each message
     * appears at most once per run.
     */
    private static final Set<String> WARNED_KEYS = ConcurrentHashMap.newKeySet();

    /** The radius of a "household" for {@code housemate}. */
    private static final double HOUSEMATE_RANGE = 16.0;

    private CommentConditions() {
    }

    /** True iff every entry of {@code condition} holds. An empty object is trivially met. */
    public static boolean matches(CompanionEntity c, ServerPlayer player, JsonObject condition) {
        for (Map.Entry<String, JsonElement> entry : condition.entrySet()) {
            // A malformed value (a string where a number was meant) throws; it must fail closed and
            // log once like any other bad condition.
            try {
                // The first unmet entry ends the check, so later keys are not evaluated and a bad
                // later key only logs once the earlier ones pass.
                if (!check(c, player, entry.getKey(), entry.getValue())) return false;
            } catch (RuntimeException e) {
                // The "!" prefix keeps this warning apart from the unknown-key warning for the
                // same name.
                if (WARNED_KEYS.add("!" + entry.getKey())) {
                    Wanderers.LOGGER.warn("[Wanderers] Condition '{}' has a value it cannot use ({}) — treating"
                                    + " as unmet.", entry.getKey(), entry.getValue());
                }
                return false;
            }
        }
        return true;
    }

    private static boolean check(CompanionEntity c, ServerPlayer player, String key, JsonElement value) {
        Level level = c.level();
        BlockPos pos = c.blockPosition();
        switch (key) {
            case "dimension" -> {
                net.minecraft.resources.ResourceKey<Level> dim = level.dimension();
                // Only these three names match; any other dimension or spelling is simply false
                // and is not logged.
                return switch (value.getAsString().toLowerCase()) {
                    case "overworld" -> dim == Level.OVERWORLD;
                    case "nether" -> dim == Level.NETHER;
                    case "end" -> dim == Level.END;
                    default -> false;
                };
            }
            case "flag" -> {
                if (c.level() instanceof ServerLevel flagServer) {
                    // A profile id that does not parse as a ResourceLocation throws here, which
                    // matches() turns into an unmet condition.
                    return CompanionProgress.get(flagServer)
                            .hasStoryFlag(ResourceLocation.parse(c.getProfileId()), value.getAsString());
                }
                return false;
            }
            case "knows" -> {
                if (c.level() instanceof ServerLevel server) {
                    return CompanionProgress.get(server)
                            .hasDiscussedTopic(ResourceLocation.parse(c.getProfileId()), value.getAsString());
                }
                return false;
            }
            case "time_of_day" -> {
                boolean day = level.isDay();
                // Any value other than "day" (case-insensitive) means night, so "night" or any
                // other word holds whenever it is not day.
                return value.getAsString().equalsIgnoreCase("day") == day;
            }
            case "weather" -> {
                // Thunder wins over rain, so "rain" is false during a thunderstorm.
                String cur = level.isThundering() ? "thunder" : (level.isRaining() ? "rain" : "clear");
                return cur.equalsIgnoreCase(value.getAsString());
            }
            case "snowing" -> {
                // Rain in a biome too warm to snow at the companion's position is not snow.
                boolean snow = level.isRaining() && level.getBiome(pos).value().coldEnoughToSnow(pos);
                return snow == value.getAsBoolean();
            }
            case "self_health_below" -> {
                // The value is a fraction of max health: 0.5 with max 20 holds below 10 health.
                return c.getHealth() < c.getMaxHealth() * value.getAsFloat();
            }
            case "player_health_below" -> {
                return player.getHealth() < player.getMaxHealth() * value.getAsFloat();
            }
            case "min_affinity_player" -> {
                // Both affinity bounds are inclusive.
                return c.getAffinity() >= value.getAsInt();
            }
            case "max_affinity_player" -> {
                return c.getAffinity() <= value.getAsInt();
            }
            case "dominant_emotion" -> {
                return c.getDominantEmotion().name().equalsIgnoreCase(value.getAsString());
            }
            case "underground" -> {
                // Any position without a view of the sky counts, so standing under a roof reads as
                // underground.
                return (!level.canSeeSky(pos)) == value.getAsBoolean();
            }
            case "high_altitude" -> {
                // Uses the exact Y, not the block position; exactly 100.0 counts as high.
                return (c.getY() >= HIGH_ALTITUDE_Y) == value.getAsBoolean();
            }
            case "biome" -> {
                ResourceLocation id = ResourceLocation.parse(value.getAsString());
                return level.getBiome(pos).is(ResourceKey.create(Registries.BIOME, id));
            }
            case "biome_tag" -> {
                TagKey<Biome> tag = TagKey.create(Registries.BIOME,
                        ResourceLocation.parse(value.getAsString()));
                return level.getBiome(pos).is(tag);
            }
            case "near_block" -> {
                return nearBlock(c, ResourceLocation.parse(value.getAsString()));
            }
            case "near_villager" -> {
                return (Villagers.nearest(c) != null) == value.getAsBoolean();
            }
            case "in_village" -> {
                return Villagers.inVillage(c) == value.getAsBoolean();
            }
            case "in_saloon" -> {
                // Inside a piece of the saloon structure; outside a server level nobody is "in" one.
                boolean in = c.level() instanceof ServerLevel sl
                        && sl.structureManager().getStructureWithPieceAt(
                        c.blockPosition(), WandererArrival.SALOON).isValid();
                return in == value.getAsBoolean();
            }
            case "near_entity" -> {
                return nearEntity(c, ResourceLocation.parse(value.getAsString()));
            }
            case "mca" -> {
                // Whether the MCA compat is present.
                return McaCompat.present() == value.getAsBoolean();
            }
            case "mca_hearts_min" -> {
                Integer hearts = nearestHearts(c, player);
                // No hearts from MCA (null) fails both the min and the max bound, whatever the
                // value.
                return hearts != null && hearts >= value.getAsInt();
            }
            case "mca_hearts_max" -> {
                Integer hearts = nearestHearts(c, player);
                return hearts != null && hearts <= value.getAsInt();
            }
            case "mca_personality" -> {
                // MCA's personality of the nearest villager.
                String personality = McaCompat.personality(Villagers.nearest(c));
                return personality != null && personality.equalsIgnoreCase(value.getAsString());
            }
            case "mca_villager_married" -> {
                // Whether the nearest villager is married, per MCA.
                Boolean married = McaCompat.married(Villagers.nearest(c));
                // Null means MCA gave no answer; then neither true nor false matches.
                return married != null && married == value.getAsBoolean();
            }
            case "mca_player_married" -> {
                // Whether the player is married, per MCA.
                Boolean married = McaCompat.playerMarried(player);
                return married != null && married == value.getAsBoolean();
            }
            case "at_home" -> {
                return c.isResident() == value.getAsBoolean();
            }
            case "returning" -> {
                return c.isHomecoming() == value.getAsBoolean();
            }
            case "away_days_min" -> {
                // Days become ticks: 3 gives 72,000. The product is a long because MC_DAY is long,
                // so large day counts do not overflow int. Both bounds are inclusive.
                return c.getAbsenceTicks() >= value.getAsInt() * MC_DAY;
            }
            case "away_days_max" -> {
                return c.getAbsenceTicks() <= value.getAsInt() * MC_DAY;
            }
            case "away_blocks_min" -> {
                return c.getAbsenceBlocks() >= value.getAsInt();
            }
            case "away_blocks_max" -> {
                return c.getAbsenceBlocks() <= value.getAsInt();
            }
            // Reactions to what the player is doing — read off the player.
            case "player_carrying" -> {
                return carrying(player, ResourceLocation.parse(value.getAsString()));
            }
            case "player_activity" -> {
                return PlayerActivity.of(player).name().equalsIgnoreCase(value.getAsString());
            }
            case "player_staring_at" -> {
                // A block id, or "#tag" for a whole family.
                net.minecraft.core.BlockPos stare = PlayerActivity.staringAt(player);
                // Null when the player is not looking at a block; the condition then fails for any
                // value.
                if (stare == null) return false;
                net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(stare);
                String want = value.getAsString();
                // A leading "#" is stripped and the rest names a block tag; otherwise the block's
                // registry key must equal the id exactly.
                return want.startsWith("#")
                        ? state.is(net.minecraft.tags.TagKey.create(
                                net.minecraft.core.registries.Registries.BLOCK,
                                ResourceLocation.parse(want.substring(1))))
                        : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(
                                state.getBlock()).equals(ResourceLocation.parse(want));
            }
            case "player_sleeping" -> {
                return player.isSleeping() == value.getAsBoolean();
            }
            case "housemate" -> {
                return housemate(c, value.getAsString());
            }
            // An unknown key is warned once by its bare name and fails the whole condition.
            default -> {
                if (WARNED_KEYS.add(key)) {
                    Wanderers.LOGGER.warn("[Wanderers] Unknown comment condition '{}' — treating as unmet.", key);
                }
                return false;
            }
        }
    }

    /**
     * Is a companion with the given profile id — or bare id, taken in the companion's own namespace — alive
     * within {@link #HOUSEMATE_RANGE} right now.
     */
    private static boolean housemate(CompanionEntity c, String raw) {
        ResourceLocation self = ResourceLocation.parse(c.getProfileId());
        // A bare name takes the speaker's namespace: for speaker "ns:a", "b" becomes "ns:b". The
        // result is compared as a string with getProfileId().
        String wanted = (raw.indexOf(':') >= 0 ? ResourceLocation.parse(raw)
                : ResourceLocation.fromNamespaceAndPath(self.getNamespace(), raw)).toString();
        // The speaker itself is excluded, so it never counts as its own housemate.
        return !c.level().getEntitiesOfClass(CompanionEntity.class, c.getBoundingBox().inflate(HOUSEMATE_RANGE),
                other -> other != c && other.isAlive() && other.getProfileId().equals(wanted)).isEmpty();
    }

    /** Is the named item anywhere in the player's inventory. */
    private static boolean carrying(ServerPlayer player, ResourceLocation itemId) {
        net.minecraft.world.item.Item target =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (target == null) return unknownId("player_carrying", itemId); // a misspelt id matches NOTHING
        // Every slot of the player's inventory container is scanned, not just the hotbar.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(target)) return true;
        }
        return false;
    }

    /** Warn once that an id doesn't resolve, and fail the condition. */
    private static boolean unknownId(String key, ResourceLocation id) {
        if (WARNED_KEYS.add(key + "=" + id)) {
            Wanderers.LOGGER.warn("[Wanderers] Condition '{}' names '{}', which is not registered — treating"
                    + " as unmet. (Check the spelling: an unknown id used to resolve to air, which matched"
                    + " everything.)", key, id);
        }
        return false;
    }

    /** Does a living entity of the given type sit nearby? */
    private static boolean nearEntity(CompanionEntity c, ResourceLocation typeId) {
        net.minecraft.world.entity.EntityType<?> type =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElse(null);
        if (type == null) return unknownId("near_entity", typeId);
        // Fixed 16-block reach around the bounding box; the companion itself is excluded.
        return !c.level().getEntities(c, c.getBoundingBox().inflate(16.0),
                e -> e.isAlive() && e.getType() == type).isEmpty();
    }

    /** MCA's hearts between the player and the nearest villager, or null when MCA has none to give. */
    private static Integer nearestHearts(CompanionEntity c, ServerPlayer player) {
        return McaCompat.hearts(Villagers.nearest(c), player);
    }

    /** Is any block of the given id within ±{@link #NEAR_BLOCK_RADIUS} of the companion? */
    private static boolean nearBlock(CompanionEntity c, ResourceLocation blockId) {
        Block target = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(blockId).orElse(null);
        if (target == null) return unknownId("near_block", blockId);
        BlockPos base = c.blockPosition();
        Level level = c.level();
        // Radius 3 scans 7×7×7 = 343 positions, each a block-state read; raising the radius grows
        // this cubically.
        for (BlockPos p : BlockPos.betweenClosed(
                base.offset(-NEAR_BLOCK_RADIUS, -NEAR_BLOCK_RADIUS, -NEAR_BLOCK_RADIUS),
                base.offset(NEAR_BLOCK_RADIUS, NEAR_BLOCK_RADIUS, NEAR_BLOCK_RADIUS))) {
            if (level.getBlockState(p).is(target)) return true;
        }
        return false;
    }
}
