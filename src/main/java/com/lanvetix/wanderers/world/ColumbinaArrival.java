package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.network.DreamThoughtPayload;
import com.lanvetix.wanderers.network.OpenDreamDialoguePayload;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * How Columbina arrives in the world.
 *
 * <p>She is spawned floating without AI, sinks slowly each tick until there is
 * floor beneath her, and for a short while only the player who called her may
 * approach her. Relics that could not be handed over are owed and given back on
 * the next login or respawn.
 */
@EventBusSubscriber(modid = "wanderers")
public final class ColumbinaArrival {

    /** How long, in ticks, she is reserved for the player she arrived for. */
    public static final int EXCLUSIVE_TICKS = 600;

    /** Distance within which a player counts as near her. */
    private static final double REACH = 8.0;

    /** How far she sinks per tick while descending. */
    private static final double DESCENT = 0.055;

    private ColumbinaArrival() {
    }

    /**
     * The arrival reservation: which body, who owns it, and the game time it lapses, in the level
     * she was spawned in.
     */
    private record Claim(UUID columbina, UUID owner, long until) {
    }

    private static final Map<UUID, Claim> ARRIVED = new ConcurrentHashMap<>();

    /** Players still owed the relic. */
    private static final Set<UUID> OWED = ConcurrentHashMap.newKeySet();

    /**
     * Whether Columbina is already somewhere in this world, and so must not be
     * called again.
     *
     * <p>Decided from what is actually alive: if the stored body UUID no longer
     * resolves to a living entity in any loaded level, the stored UUID is cleared.
     */
    public static boolean alreadyInTheWorld(ServerPlayer player) {
        CompanionProgress store = CompanionProgress.get(player.serverLevel());
        ResourceLocation id = ResourceLocation.parse("wanderers:columbina");
        UUID body = store.bodyUUID(id);
        if (body == null) {
            return false;
        }
        for (ServerLevel level : player.server.getAllLevels()) {
            // An entity that is removed but still resolvable does not count as present.
            if (level.getEntity(body) instanceof CompanionEntity alive && !alive.isRemoved()) {
                return true;
            }
        }
        // Reached only when no loaded level holds her, so a body in an unloaded chunk is also
        // treated as gone and cleared.
        store.setBodyUUID(id, null);
        return false;
    }

    /** Send Columbina down onto the relic's position. */
    public static void descend(ServerLevel level, Entity relic, UUID ownerUUID) {
        descendAt(level, relic.position(), ownerUUID);
    }

    /** Send Columbina down onto a position, reserved for the given owner. */
    public static void descendAt(ServerLevel level, Vec3 where, UUID ownerUUID) {
        // Creation can fail; nothing is spawned or claimed then.
        CompanionEntity columbina = ModEntities.COMPANION.get().create(level);
        if (columbina == null) {
            return;
        }
        columbina.setProfileId("wanderers:columbina");
        columbina.moveTo(where.x, where.y, where.z, 0.0f, 0.0f);
        // Held in the air without AI and invulnerable until she reaches the floor.
        columbina.setNoAi(true);
        columbina.setInvulnerable(true);
        columbina.setHealth(columbina.getMaxHealth());
        level.addFreshEntity(columbina);
        // The claim is keyed by her own UUID and set after she is added, so the tick loop starts
        // lowering her on the next server tick.
        ARRIVED.put(
            columbina.getUUID(),
            new Claim(
                columbina.getUUID(),
                ownerUUID,
                level.getGameTime() + EXCLUSIVE_TICKS
            )
        );
    }

    /** Whether a given player may approach her right now. */
    public static boolean mayApproach(CompanionEntity columbina, ServerPlayer player) {
        Claim claim = ARRIVED.get(columbina.getUUID());
        if (claim == null) {
            return true;
        }
        // Her player may always approach.
        if (player.getUUID().equals(claim.owner())) {
            return true;
        }
        // Stranger access opens once the claim's game time passes; a claim whose time is past but
        // not yet settled still exists.
        return player.serverLevel().getGameTime() >= claim.until();
    }

    /** Whether this is the player she arrived for. */
    public static boolean isHerPlayer(CompanionEntity columbina, ServerPlayer player) {
        Claim claim = ARRIVED.get(columbina.getUUID());
        return claim != null && player.getUUID().equals(claim.owner());
    }

    /** Drops her arrival claim. */
    public static void settled(CompanionEntity columbina) {
        ARRIVED.remove(columbina.getUUID());
    }

    /** Opens the matching dialogue scene when a player walks up to her. */
    public static void approach(ServerPlayer player, CompanionEntity columbina) {
        if (!"wanderers:columbina".equals(columbina.getProfileId())) {
            return;
        }
        Claim claim = ARRIVED.get(columbina.getUUID());
        if (claim == null) {
            // Unclaimed stranger: land her and open the general scene for whoever is near.
            if (columbina.getStage() == RecruitStage.STRANGER && columbina.distanceToSqr(player) <= REACH * REACH) {
                land(columbina);
                DreamGate.send(player, new OpenDreamDialoguePayload(columbina.getId(), 3));
            }
            return;
        }
        // Reach is compared squared: 8 blocks means a squared distance of at most 64.
        if (columbina.distanceToSqr(player) > REACH * REACH) {
            return;
        }
        // Still reserved for someone else.
        if (!mayApproach(columbina, player)) {
            DreamGate.send(
                player,
                new DreamThoughtPayload("She is looking past me, at the treeline. She hasn't noticed I'm here.", 80)
            );
            return;
        }
        // Her own player gets scene 2, anyone else scene 3.
        int scene = isHerPlayer(columbina, player) ? 2 : 3;
        DreamGate.send(player, new OpenDreamDialoguePayload(columbina.getId(), scene));
    }

    /** Recruits her for the player once they have met her within reach. */
    public static void met(ServerPlayer player, CompanionEntity columbina) {
        // All five checks must pass; a Columbina already RECRUITED or with no claim is never
        // re-recruited here.
        if (
            "wanderers:columbina".equals(columbina.getProfileId()) &&
            columbina.getStage() != RecruitStage.RECRUITED &&
            ARRIVED.containsKey(columbina.getUUID()) &&
            mayApproach(columbina, player) &&
            columbina.distanceToSqr(player) <= REACH * REACH
        ) {
            // She is landed and her claim dropped before the stage change, so nothing treats her
            // as still descending.
            land(columbina);
            settled(columbina);
            columbina.becomeStage(player.serverLevel(), RecruitStage.READY);
            columbina.recruit(player);
            return;
        }
    }

    /** Ends the descent: she gets her AI back and can be hurt again. */
    private static void land(CompanionEntity columbina) {
        // Clearing the fall distance keeps the descent from counting as a fall once AI resumes.
        columbina.fallDistance = 0.0f;
        columbina.setNoAi(false);
        columbina.setInvulnerable(false);
    }

    /** Remember that this player is still owed the relic. */
    public static void oweRelic(UUID player) {
        OWED.add(player);
    }

    /** Lowers every descending Columbina until there is floor beneath her. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ARRIVED.isEmpty()) {
            return;
        }

        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Each claim is looked up in every level; a level not holding her skips it, so one
            // claim moves only in the level that has her.
            for (UUID id : ARRIVED.keySet()) {
                if (!(level.getEntity(id) instanceof CompanionEntity columbina)) {
                    continue;
                }
                if (columbina.isRemoved()) {
                    ARRIVED.remove(id);
                    continue;
                }
                // A landed Columbina keeps her claim, and thus exclusivity, until settled or
                // removed; only her descent stops.
                if (!columbina.isNoAi()) {
                    continue; // already touched down
                }

                // Zeroing motion and fall distance each tick stops gravity or knockback moving her
                // while she is lowered by hand.
                columbina.setDeltaMovement(Vec3.ZERO);
                columbina.fallDistance = 0.0f;

                // The box is probed one step below; any collision there counts as floor and she
                // lands at her current height.
                boolean floorBelow = !level.noCollision(
                    columbina,
                    columbina.getBoundingBox().move(0.0, -DESCENT, 0.0)
                );

                if (floorBelow) {
                    columbina.fallDistance = 0.0f;
                    columbina.setNoAi(false);
                    columbina.setInvulnerable(false);
                    level.playSound(null, columbina.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8f, 1.2f);
                } else {
                    // She drops 0.055 per tick, about 1.1 blocks per second at 20 ticks a second.
                    columbina.setPos(columbina.getX(), columbina.getY() - DESCENT, columbina.getZ());
                    level.sendParticles(ParticleTypes.END_ROD, columbina.getX(), columbina.getY() + 0.8, columbina.getZ(), 2, 0.25, 0.4, 0.25, 0.0);
                }
            }
        }
    }

    // ---------------------------------------------------------- deferred give
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repay(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repay(player);
        }
    }

    private static void repay(ServerPlayer player) {
        // Remove-then-give hands the relic back once, even if login and respawn both fire.
        if (!OWED.remove(player.getUUID())) {
            return;
        }
        ItemStack relic = new ItemStack(ModItems.CORRUPTED_TEARDROP.get());
        // A full inventory drops the relic at the player instead.
        if (!player.getInventory().add(relic)) {
            player.drop(relic, false);
        }
        DreamGate.send(player, new DreamThoughtPayload("It found its way back to me. Of course it did.", 100));
    }

    // ---------------------------------------------------------------- cleanup
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ARRIVED.clear();
        OWED.clear();
    }
}
