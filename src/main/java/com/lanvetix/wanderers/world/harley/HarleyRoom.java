package com.lanvetix.wanderers.world.harley;

import com.mojang.brigadier.context.CommandContext;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.home.Furniture;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Harley's room.
 *
 * It works in the coordinate frame of {@link HarleyRoomLayout}: players are sent to, held inside
 * and returned from it ({@link #sendPlayer} / {@link #sendHome} / {@link #leave}); captives are
 * seated on the chair; the room is fenced from the world (no breaking, placing or wandering out).
 */
@EventBusSubscriber(modid = "wanderers")
public final class HarleyRoom {

    /** The room's dimension. */
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("wanderers", "harley_room"));

    private static final String RETURN = "wanderers.harley_room_return";
    private static final String CAPTIVE = "wanderers.harley_captive";

    private HarleyRoom() { }

    public static boolean isRoom(Level level) {
        return level != null && KEY.equals(level.dimension());
    }

    public static ServerLevel level(MinecraftServer server) {
        return server.getLevel(KEY);
    }

    /** Where Harley stands in the room. */
    public static Vec3 harleySpot() {
        return HarleyRoomLayout.HARLEY;
    }

    /** The way Harley faces. */
    public static float harleyYaw() {
        // The entry yaw of -90 points the opposite way to this.
        return 90f;
    }

    public static boolean isIn(Entity e) {
        return e != null && isRoom(e.level());
    }

    /** Where the chair seats someone — above the floor of its block. */
    public static Vec3 seatPos() {
        // A fixed 0.625 above the bottom centre of the chair block.
        return Vec3.atBottomCenterOf(HarleyRoomLayout.CHAIR).add(0, 0.625, 0);
    }

    /**
     * Seat a companion wherever they are; see {@link #seatCaptive(ServerLevel, CompanionEntity)}.
     *
     * @return the entity seated — the same one, or the copy in the room — or {@code null}
     */
    public static CompanionEntity seatCaptive(CompanionEntity captive) {
        // Returns null when the entity has no server or the room level is not loaded.
        ServerLevel room = captive.getServer() == null ? null : level(captive.getServer());
        return room == null ? null : seatCaptive(room, captive);
    }

    /** The chair's position. */
    public static BlockPos chair() {
        return HarleyRoomLayout.CHAIR;
    }

    /**
     * Remember where to return the player on leaving (unless they are already in the room), then send them in.
     *
     * @return false if the room is not loaded
     */
    public static boolean sendPlayer(ServerPlayer player) {
        ServerLevel room = level(player.server);
        if (room == null) {
            Wanderers.LOGGER.warn("[Wanderers] Harley's room is not loaded ({}).", KEY.location());
            return false;
        }

        // The return point is only written from outside the room; sending someone already inside
        // keeps their original way out instead of recording a spot in the room.
        if (!isRoom(player.level())) {
            CompoundTag ret = new CompoundTag();
            ret.putString("dim", player.level().dimension().location().toString());
            ret.putDouble("x", player.getX());
            ret.putDouble("y", player.getY());
            ret.putDouble("z", player.getZ());
            ret.putFloat("yaw", player.getYRot());
            player.getPersistentData().put(RETURN, ret);
        }

        Vec3 at = HarleyRoomLayout.ENTRY;
        player.teleportTo(room, at.x, at.y, at.z, -90, 0);
        // Clears momentum and fall distance so a fall from before the trip does no damage on
        // arrival.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        return true;
    }

    /** Send a player out of the room to where they were sent in from, else their respawn point, else world spawn. */
    public static void sendHome(ServerPlayer player) {
        // A missing tag reads as empty, so a player with no stored return falls through to their
        // respawn point. The tag is removed first, so each return point is used at most once.
        CompoundTag ret = player.getPersistentData().getCompound(RETURN);
        player.getPersistentData().remove(RETURN);

        if (ret.contains("dim")) {
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(ret.getString("dim")));
            ServerLevel to = player.server.getLevel(dim);
            // An unknown dimension, or one naming the room itself, is never used as a destination.
            if (to != null && !KEY.equals(dim)) {
                player.teleportTo(to, ret.getDouble("x"), ret.getDouble("y"),
                        ret.getDouble("z"), ret.getFloat("yaw"), 0);
                player.fallDistance = 0;
                return;
            }
        }

        BlockPos bed = player.getRespawnPosition();
        ServerLevel bedLevel = bed != null ? player.server.getLevel(player.getRespawnDimension()) : null;
        // A respawn point inside the room is ignored, so sendHome always leaves the room.
        if (bed != null && bedLevel != null && !isRoom(bedLevel)) {
            // Centres on the block and stands one block above it; a respawn point at (10, 64, -3)
            // gives (10.5, 65, -2.5).
            player.teleportTo(bedLevel, bed.getX() + 0.5, bed.getY() + 1, bed.getZ() + 0.5,
                    player.getYRot(), 0);
        } else {
            ServerLevel overworld = player.server.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(),
                    spawn.getZ() + 0.5, player.getYRot(), 0);
        }
        player.fallDistance = 0;
    }

    /**
     * Take a companion to the room and seat them on the chair there with their AI off.
     * Sitting is re-asserted by {@link #onLevelTick}.
     *
     * @return the entity seated, or {@code null} if the move failed
     */
    public static CompanionEntity seatCaptive(ServerLevel room, CompanionEntity captive) {
        BlockPos chair = HarleyRoomLayout.CHAIR;
        BlockState state = room.getBlockState(chair);
        // Seat height comes from whatever furniture block is at the chair, and the same lift is
        // used for the transfer target and the final moveTo.
        double lift = Furniture.lift(state, room, chair);
        float yaw = HarleyRoomLayout.CHAIR_FACING.toYRot();

        CompanionEntity her = captive;
        // An entity already in the room skips the transfer and is only snapped onto the chair
        // below.
        if (captive.level() != room) {
            Entity moved = captive.changeDimension(new DimensionTransition(room,
                    new Vec3(chair.getX() + 0.5, chair.getY() + lift, chair.getZ() + 0.5),
                    Vec3.ZERO, yaw, 0f, DimensionTransition.DO_NOTHING));
            // changeDimension hands back a new entity in the room, so only the returned copy is
            // seated; a null or non-companion result means no move happened.
            if (!(moved instanceof CompanionEntity c)) return null; // the move failed; she stays put
            her = c;
        }

        // Navigation and target are cleared before AI is switched off, so no path or attack target
        // is left behind.
        her.getNavigation().stop();
        her.setTarget(null);
        her.moveTo(chair.getX() + 0.5, chair.getY() + lift, chair.getZ() + 0.5, yaw, 0f);
        her.setDeltaMovement(Vec3.ZERO);
        her.setYBodyRot(yaw);
        her.setYHeadRot(yaw);
        her.setNoAi(true);
        her.setSitting(true);
        // This flag lives in persistent data, so onLevelTick can keep seating her.
        her.getPersistentData().putBoolean(CAPTIVE, true);
        return her;
    }

    /** Free her: AI back on, no longer sitting. */
    public static void releaseCaptive(CompanionEntity captive) {
        // She is not moved out of the room; she only gets her AI back and stops sitting.
        captive.getPersistentData().remove(CAPTIVE);
        captive.setNoAi(false);
        captive.setSitting(false);
    }

    public static boolean isCaptive(CompanionEntity c) {
        return c.getPersistentData().getBoolean(CAPTIVE);
    }

    //--------------------------------------------------------------------------------------------
    // The walls
    //--------------------------------------------------------------------------------------------

    private static boolean exempt(Entity e) {
        // Only creative or spectator players are exempt; a null entity is never exempt.
        return e instanceof Player p && (p.isCreative() || p.isSpectator());
    }

    @SubscribeEvent
    static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level && isRoom(level) && !exempt(event.getPlayer()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements with no entity are cancelled as well.
        if (event.getLevel() instanceof Level level && isRoom(level)
                && (event.getEntity() == null || !exempt(event.getEntity())))
            event.setCanceled(true);
    }

    /** Anyone logging in inside the room leaves it. */
    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Uses the stored return point, so logging back in never leaves a player inside.
        if (event.getEntity() instanceof ServerPlayer p && isRoom(p.level()))
            sendHome(p);
    }

    /**
     * Every 10 ticks: living entities (other than creative or spectator players) below the floor
     * line or outside the room are put back at the entry, and captives are sat back down.
     */
    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // Runs only in the room's level and only on every tenth game tick.
        if (!(event.getLevel() instanceof ServerLevel level) || !isRoom(level) || level.getGameTime() % 10 != 0)
            return;
        for (Entity e : level.getAllEntities()) {
            // Only living entities are moved back; items and other non-living entities stay where
            // they are.
            if ((e.getY() < 56.0 || !HarleyRoomLayout.inRoom(e.getBlockX(), e.getBlockZ()))
                    && e instanceof LivingEntity && !exempt(e)) {
                Vec3 at = HarleyRoomLayout.ENTRY;
                e.teleportTo(at.x, at.y, at.z);
                e.setDeltaMovement(Vec3.ZERO);
                e.fallDistance = 0;
            }
            // Checked for every entity, not only those put back at the entry.
            if (e instanceof CompanionEntity c && isCaptive(c) && !c.isSitting())
                c.setSitting(true);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Leaving
    //--------------------------------------------------------------------------------------------

    @EventBusSubscriber(modid = "wanderers", bus = EventBusSubscriber.Bus.MOD)
    static final class Payloads {
    @SubscribeEvent
    static void onPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
            .playToServer(HarleyRoomLeavePayload.TYPE, HarleyRoomLeavePayload.STREAM_CODEC,
                (payload, context) -> HarleyRoomLeavePayload.handle(payload, context));
    }
    }

    /** Send the player home if they are in the room within 6 blocks of the door. */
    static void leave(ServerPlayer player) {
        BlockPos door = HarleyRoomLayout.DOOR;
        // 36 is 6 squared, measured to the bottom centre of the door block; 5.9 blocks away is
        // 34.8 and sends the player home, 6 blocks does not.
        if (isRoom(player.level()) && player.distanceToSqr(door.getX() + 0.5, door.getY(), door.getZ() + 0.5) < 36)
            sendHome(player);
    }

    //--------------------------------------------------------------------------------------------
    // Commands
    //--------------------------------------------------------------------------------------------

    @SubscribeEvent
    static void onCommands(RegisterCommandsEvent event) {
        // Permission level 2 is needed for every subcommand.
        event.getDispatcher().register(Commands.literal("wanderers").requires(s -> s.hasPermission(2))
            .then(Commands.literal("harleyroom")
                .executes(ctx -> go(ctx))
                .then(Commands.literal("go").executes(HarleyRoom::go))
                .then(Commands.literal("home").executes(HarleyRoom::home))
                .then(Commands.literal("seat").executes(HarleyRoom::seatNearest))));
    }

    private static int go(CommandContext<CommandSourceStack> ctx) {
        // Sources that are not players get 0 with no message.
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            if (!sendPlayer(player)) {
                ctx.getSource().sendFailure(Component.literal("Dimension not loaded: " + KEY.location()));
                return 0;
            }
            ctx.getSource().sendSuccess(() -> Component.literal("You are in Harley's room."), false);
            return 1;
        }
        return 0;
    }

    private static int home(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            sendHome(player);
            ctx.getSource().sendSuccess(() -> Component.literal("You leave Harley's room."), false);
            return 1;
        }
        return 0;
    }

    private static int seatNearest(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            ServerLevel room = level(player.server);
            // Searches the player's current level in a box reaching 32 blocks from the player's
            // block along each axis, so corners are further than 32 blocks away.
            List<CompanionEntity> found = player.serverLevel().getEntitiesOfClass(CompanionEntity.class,
                    new AABB(player.blockPosition()).inflate(32), c -> c.isAlive());
            if (room == null || found.isEmpty()) {
                ctx.getSource().sendFailure(Component.literal("No companion within 32 blocks."));
                return 0;
            }
            // Nearest first, so the closest companion is the one taken.
            found.sort(Comparator.comparingDouble(player::distanceToSqr));
            CompanionEntity her = seatCaptive(room, found.get(0));
            ctx.getSource().sendSuccess(() -> Component.literal(her == null ? "Could not move her."
                    : her.getName().getString() + " is tied to the chair."), false);
            return her == null ? 0 : 1;
        }
        return 0;
    }
}
