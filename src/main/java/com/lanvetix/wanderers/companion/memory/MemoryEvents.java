package com.lanvetix.wanderers.companion.memory;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Files shared memories of moments that happen to the player (a creeper scare, a near-death, a big fall, a boss slain,
 * an ally lost, the first steps into the Nether or the End) against the recruited companions who witnessed them, and
 * files home memories among the residents of a home.
 */
@EventBusSubscriber(modid = "wanderers")
public final class MemoryEvents {
    /** Radius within which the player's companions count as witnesses. */
    private static final double WITNESS_RANGE = 24.0;

    /** Health fraction that makes a hit a near-death. */
    private static final float NEAR_DEATH_FRACTION = 0.3F;

    /** Fall damage worth remembering. */
    private static final float BIG_FALL_DAMAGE = 8.0F;

    /** Ticks between "will remember this" messages per player. */
    private static final int ANNOUNCE_COOLDOWN = 200;

    /** Per-player game time before which no further message is shown. */
    private static final Map<UUID, Long> NEXT_ANNOUNCE = WorldClocks.track(new HashMap<>());

    /** Radius within which residents of the same home share a home memory. */
    private static final double HOME_WITNESS_RANGE = 24.0;

    private MemoryEvents() {}

    /** The player takes damage: a creeper hit, a near-death or a big fall. */
    @SubscribeEvent
    public static void onPlayerHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        DamageSource source = event.getSource();
        float incoming = event.getAmount();
        float maxHealth = player.getMaxHealth();
        boolean creeper = source.getEntity() instanceof Creeper || source.getDirectEntity() instanceof Creeper;
        // Measured against the incoming damage, before it is applied.
        boolean nearDeath = player.getHealth() > maxHealth * NEAR_DEATH_FRACTION
                && player.getHealth() - incoming <= maxHealth * NEAR_DEATH_FRACTION;
        // A creeper hit is filed as a scare if it takes at least a quarter of max health, 5 at 20
        // max, even without a near-death, and then no NEAR_DEATH is filed for it.
        if (creeper && (nearDeath || incoming >= maxHealth * 0.25F)) {
            remember(player, EpisodeKind.CREEPER_SCARE, "creeper");
        } else if (nearDeath) {
            remember(player, EpisodeKind.NEAR_DEATH, "");
        } else if (source.is(DamageTypes.FALL) && incoming >= BIG_FALL_DAMAGE) {
            remember(player, EpisodeKind.BIG_FALL, "");
        }
    }

    /** A player-owned companion dies, or a boss falls to a player or their companions. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof CompanionEntity fallen && fallen.getOwner() instanceof ServerPlayer owner) {
            // The fallen companion's name becomes the subject, which the ALLY_FELL lines show in
            // the {mob} slot.
            String name = CompanionNames.familiar(ResourceLocation.parse(fallen.getProfileId()));
            // The witness area is centred on the fallen companion, not the owner, and it is
            // excluded from its own witnesses.
            remember(owner, EpisodeKind.ALLY_FELL, name, fallen);
            return;
        }
        if (isBoss(event.getEntity())) {
            Player killer = killerParty(event.getSource());
            if (killer instanceof ServerPlayer sp) {
                EntityType<?> type = event.getEntity().getType();
                String subject = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
                // The subject is the entity type's registry path, which the BOSS_SLAIN lines show
                // as {mob}.
                remember(sp, EpisodeKind.BOSS_SLAIN, subject);
            }
        }
    }

    /**
     * Entering the Nether or the End: filed for every recruited companion the player owns, in any loaded level.
     */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Every Nether or End entry is filed; the once flag on these kinds is not checked here.
        if (event.getTo() == Level.NETHER) {
            rememberOwnedParty(player, EpisodeKind.FIRST_NETHER, "the_nether");
        } else if (event.getTo() == Level.END) {
            rememberOwnedParty(player, EpisodeKind.FIRST_END, "the_end");
        }
    }

    /** Files a memory for every companion of the player's party near the player. */
    private static void remember(ServerPlayer player, EpisodeKind kind, String subject) {
        remember(player, kind, subject, player);
    }

    /** As above, with the witness area centred on {@code around}, which itself is never a witness. */
    private static void remember(ServerPlayer player, EpisodeKind kind, String subject, Entity around) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The episode is stamped at the player's position even when the witness area is centred
        // elsewhere.
        Episode episode = build(level, player.blockPosition(), kind, subject);
        CompanionProgress store = CompanionProgress.get(level);
        List<ResourceLocation> witnesses = new ArrayList<>();
        for (CompanionEntity companion : level.getEntitiesOfClass(CompanionEntity.class,
                around.getBoundingBox().inflate(WITNESS_RANGE),
                c -> c != around && c.isRecruited() && player.equals(c.getOwner()))) {
            ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
            store.addMemory(id, episode);
            witnesses.add(id);
        }
        acknowledge(player, witnesses);
    }

    /** Tells the player on the action bar who will remember the moment, at most once per cooldown. */
    private static void acknowledge(ServerPlayer player, List<ResourceLocation> witnesses) {
        if (witnesses.isEmpty()) {
            return;
        }
        long now = player.level().getGameTime();
        Long ready = NEXT_ANNOUNCE.get(player.getUUID());
        // The cooldown is per player; memories are still filed, only the message is suppressed.
        if (WorldClocks.waiting(ready, now, ANNOUNCE_COOLDOWN)) {
            return;
        }
        // The next allowed time is written before building the message, so one cooldown window
        // covers all announcements in it.
        NEXT_ANNOUNCE.put(player.getUUID(), now + ANNOUNCE_COOLDOWN);
        String who;
        if (witnesses.size() == 1) {
            who = CompanionNames.familiar(witnesses.get(0));
        } else if (witnesses.size() == 2) {
            who = CompanionNames.familiar(witnesses.get(0)) + " and " + CompanionNames.familiar(witnesses.get(1));
        } else {
            // Three or more witnesses are not named one by one, keeping the action bar line short.
            who = "Your companions";
        }
        player.displayClientMessage(Component.literal(who + " will remember this.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /** Files a memory for every recruited companion the player owns, across all server levels. */
    private static void rememberOwnedParty(ServerPlayer player, EpisodeKind kind, String subject) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Episode episode = build(level, player.blockPosition(), kind, subject);
        List<ResourceLocation> witnesses = new ArrayList<>();
        // Matched by owner UUID rather than entity, so companions in levels the player is not in
        // still count.
        for (ServerLevel lvl : player.server.getAllLevels()) {
            CompanionProgress store = CompanionProgress.get(lvl);
            for (CompanionEntity companion : lvl.getEntities(EntityTypeTest.forClass(CompanionEntity.class),
                    c -> c.isRecruited() && player.getUUID().equals(c.getOwnerUUID()))) {
                ResourceLocation id = ResourceLocation.parse(companion.getProfileId());
                store.addMemory(id, episode);
                witnesses.add(id);
            }
        }
        acknowledge(player, witnesses);
    }

    /**
     * Files a home memory for the resident and the unrecruited housemates of the same home base around it, skipping
     * anyone who already holds a memory of this kind from today. Returns false when the resident has no home or already
     * filed one today.
     */
    public static boolean rememberAtHome(CompanionEntity witness, EpisodeKind kind, String subject) {
        if (!(witness.level() instanceof ServerLevel level) || witness.getHomeBaseId() == 0) {
            return false;
        }
        CompanionProgress store = CompanionProgress.get(level);
        // 24000 ticks make one in-game day; day time 50000 gives day 2.
        int today = (int) (level.getDayTime() / 24000L);
        // Only the witness's own record decides the whole call; housemates with today's memory are
        // skipped one by one below.
        if (hasFiledToday(store, ResourceLocation.parse(witness.getProfileId()), kind, today)) {
            return false;
        }
        Episode episode = build(level, witness.blockPosition(), kind, subject);
        int baseId = witness.getHomeBaseId();
        for (CompanionEntity housemate : level.getEntitiesOfClass(CompanionEntity.class,
                witness.getBoundingBox().inflate(HOME_WITNESS_RANGE),
                c -> !c.isRecruited() && c.getHomeBaseId() == baseId)) {
            ResourceLocation id = ResourceLocation.parse(housemate.getProfileId());
            if (!hasFiledToday(store, id, kind, today)) {
                store.addMemory(id, episode);
            }
        }
        return true;
    }

    /** Whether the companion already holds a memory of this kind from the given day. */
    public static boolean hasFiledToday(CompanionProgress store, ResourceLocation id, EpisodeKind kind, int today) {
        for (Episode e : store.memories(id)) {
            if (e.kind() == kind && e.gameDay() == today) {
                return true;
            }
        }
        return false;
    }

    /** Whether the companion holds any memory of this kind about this subject. */
    public static boolean hasEverFiled(CompanionProgress store, ResourceLocation id, EpisodeKind kind, String subject) {
        for (Episode e : store.memories(id)) {
            if (e.kind() == kind && e.subject().equals(subject)) {
                return true;
            }
        }
        return false;
    }

    /** Builds a fresh memory stamped with today's day, the dimension and the biome at {@code pos}. */
    private static Episode build(ServerLevel level, BlockPos pos, EpisodeKind kind, String subject) {
        int gameDay = (int) (level.getDayTime() / 24000L);
        String dimension = level.dimension().location().getPath();
        // A biome with no registry key is stored as an empty path.
        String biome = level.getBiome(pos).unwrapKey().map(k -> k.location().getPath()).orElse("");
        // A null subject becomes "", so subject().equals in hasEverFiled never meets null from
        // this path.
        return new Episode(kind, gameDay, dimension, biome, subject == null ? "" : subject);
    }

    /** Whether this entity counts as a boss for memory purposes. */
    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof EnderDragon
                || entity instanceof WitherBoss
                || entity instanceof Warden
                || entity instanceof ElderGuardian;
    }

    /** The player behind a kill, whether they dealt it directly or through one of their companions. */
    private static Player killerParty(DamageSource source) {
        Entity e = source.getEntity();
        // Multipart bosses report damage through their parts, so the part is swapped for its
        // parent entity before checking.
        if (e instanceof PartEntity<?> part) {
            e = part.getParent();
        }
        if (e instanceof Player player) {
            return player;
        }
        // Only one step is followed: a companion owned by another companion does not resolve to a
        // player.
        if (e instanceof CompanionEntity companion && companion.getOwner() instanceof Player owner) {
            return owner;
        }
        return null;
    }
}
