/*
 * Defines a walled arena dimension and enforces its rules through NeoForge event handlers. A
 * player's first arrival sets a per-player attachment flag and sends an intro packet. Every ten
 * ticks, while players are present, a seated companion figure is kept at the centre, and living
 * non-exempt entities outside the arena are pulled back in. Block placement and bucket use are
 * cancelled for anyone who is not exempt. A /wanderers command toggles a player in and out of the
 * plane, storing where they came from in a static map. Both the intro and the tick work only run
 * while the PREVIEW_ROSTER build flag is set.
 */
package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModEntities;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Plane of Euthymia: an enclosed arena dimension.
 *
 * Anyone who isn't in creative/spectator:
 *   • loses block placement
 *   • loses bucket use
 *   • is escorted back inside the arena
 *
 * A seated companion figure stands at its centre.
 */
@EventBusSubscriber(modid = "wanderers")
public final class EuthymiaPlane {

    /**
     * Every handler compares against this key so that it only acts inside the plane; the command
     * also looks the level up by it, which can give null.
     */
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia"));

    private EuthymiaPlane() {}

    private static boolean exempt(Entity e) {
        // Only players can be exempt, so mobs and other non-player entities are always subject to
        // the boundary pull-back and the placement ban.
        return e instanceof Player p && (p.isCreative() || p.isSpectator());
    }

    // ---- first arrival ----------------------------------------------------

    /** Sends the intro to a player entering the plane for the first time (roster-gated). */
    @SubscribeEvent
    static void onArrive(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server-side players continue, so the attachment write and the packet happen on the
        // server.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (!KEY.equals(event.getTo())) return;
        if (!com.lanvetix.wanderers.BuildFlags.PREVIEW_ROSTER) return;
        if (player.getData(com.lanvetix.wanderers.registry.ModAttachments.EUTHYMIA_SEEN)) return;
        // The flag is set before the packet is sent, so the intro fires once per player until
        // resetIntro clears it.
        player.setData(com.lanvetix.wanderers.registry.ModAttachments.EUTHYMIA_SEEN, true);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.lanvetix.wanderers.network.EuthymiaIntroPayload(-1));
    }

    // ---- the figure -------------------------------------------------------

    /** Position and facing of the seated figure at the arena's centre. */
    private static final double FIGURE_X = 0.5, FIGURE_Z = 0.5;
    /**
     * figure() compares the rotation with exact float equality, so any drift at all triggers a
     * full reset of body, head and yaw.
     */
    private static final float FIGURE_YAW = 0.0f;

    /**
     * Returns the figure, restoring its facing and clearing any custom name; spawns it
     * if none exists yet. Returns null while the centre chunk's entities aren't loaded.
     */
    @Nullable
    private static CompanionEntity figure(ServerLevel level) {
        // Lookup runs in three steps: the stored UUID in a loaded entity, then a box search near
        // the centre, then a fresh spawn.
        EuthymiaData data = EuthymiaData.get(level);
        if (data.figure() != null && level.getEntity(data.figure()) instanceof CompanionEntity c) {
            // The rotation and name are rewritten only when they differ, so the ten-tick calls do
            // no work while nothing has changed.
            if (c.getYRot() != FIGURE_YAW || c.hasCustomName()) {
                c.setYRot(FIGURE_YAW); c.setYBodyRot(FIGURE_YAW); c.setYHeadRot(FIGURE_YAW);
                c.setCustomName(null);
            }
            return c;
        }
        long chunk = ChunkPos.asLong(0, 0);
        // If the centre chunk's entities were not loaded, both lookups would miss an existing
        // figure and spawn a duplicate; returning null defers to a later tick.
        if (!level.areEntitiesLoaded(chunk)) return null;
        // The box search runs only if a UUID was stored but getEntity missed it. It spans 8 by 8
        // blocks and y 62 to 70 around the spawn height of 65, adopts the first match and stores
        // its UUID.
        if (data.figure() != null) {
            var found = level.getEntitiesOfClass(CompanionEntity.class,
                    new AABB(FIGURE_X - 4.0, 62, FIGURE_Z - 4.0, FIGURE_X + 4.0, 70, FIGURE_Z + 4.0),
                    CompanionEntity::isEuthymiaFigure);
            if (!found.isEmpty()) {
                CompanionEntity f = found.get(0);
                data.setFigure(f.getUUID());
                f.setYRot(FIGURE_YAW); f.setYBodyRot(FIGURE_YAW); f.setYHeadRot(FIGURE_YAW);
                f.setCustomName(null);
                return f;
            }
        }
        CompanionEntity her = ModEntities.COMPANION.get().create(level);
        // When create fails, nothing is stored, so the next tick tries again.
        if (her == null) return null;
        her.setProfileId(ResourceLocation.fromNamespaceAndPath("wanderers", "raiden_shogun").toString());
        her.setEuthymiaFigure(true);
        her.moveTo(FIGURE_X, 65, FIGURE_Z, FIGURE_YAW, 0);
        her.setYBodyRot(FIGURE_YAW); her.setYHeadRot(FIGURE_YAW);
        // No AI, invulnerability and required persistence keep the figure still, unharmed and
        // undespawned.
        her.setNoAi(true);
        her.setInvulnerable(true);
        her.setPersistenceRequired();
        level.addFreshEntity(her);
        // The UUID is stored so that later calls take the cheap getEntity path.
        data.setFigure(her.getUUID());
        Wanderers.LOGGER.info("[Wanderers] Raiden A takes her seat in the Plane of Euthymia.");
        return her;
    }

    @SubscribeEvent
    static void onLevelTick(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!KEY.equals(level.dimension())) return;
        // Runs on game times divisible by ten; for example 1230 runs and 1235 skips.
        if (level.getGameTime() % 10 != 0) return;
        if (level.players().isEmpty()) return;

        // With the flag off, neither the figure nor the boundary is maintained.
        if (!com.lanvetix.wanderers.BuildFlags.PREVIEW_ROSTER) return;

        // Make sure the figure exists while someone is present.
        figure(level);

        for (Entity e : level.getAllEntities()) {
            // The figure is skipped so that it is never teleported, wherever it stands.
            if (e instanceof CompanionEntity c && c.isEuthymiaFigure()) continue;
            if (!(e instanceof LivingEntity)) continue;
            if (exempt(e)) continue;
            if (EuthymiaLayout.inArena(e.getBlockX(), e.getBlockZ())) continue;

            // Anyone who strays outside is pulled back in.
            bringBack(e);
        }
    }

    private static void bringBack(Entity e) {
        // Walk back toward (0,0) until we find a column that is actually in the arena.
        double x = e.getX(), z = e.getZ();
        // Scales the position toward the origin by k = 1.0, 0.96, 0.92 and so on, about 25 steps
        // in all. For x=100, z=0 it first tests column 110 (100*11/10), then 105 (96*11/10,
        // integer division), and lands on the first scaled column whose 1.1x point is still in the
        // arena. That leaves a 10% margin inside the edge. If no step qualifies, it falls back to
        // the centre.
        for (double k = 1.0; k > 0.0; k -= 0.04) {
            int bx = (int) Math.floor(x * k), bz = (int) Math.floor(z * k);
            if (!EuthymiaLayout.inArena(bx * 11 / 10, bz * 11 / 10)) continue; // keep a margin from the edge
            e.teleportTo(bx + 0.5, 65.0, bz + 0.5);
            // Velocity and fall distance are cleared so the entity isn't carried straight back out
            // or hurt on landing.
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0;
            return;
        }
        // Fall back to the centre.
        e.teleportTo(0.5, 65.0, 0.5);
    }

    // ---- block rules ------------------------------------------------------

    @SubscribeEvent
    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // The event's level is only an accessor, so it must be a Level before its dimension can be
        // read.
        if (!(event.getLevel() instanceof Level level)) return;
        // A placement with no entity counts as not exempt and is cancelled as well.
        if (!KEY.equals(level.dimension())) return;
        // Only creative and spectator players may place blocks here.
        if (event.getEntity() == null || !exempt(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    static void onUseItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (!KEY.equals(event.getLevel().dimension())) return;
        if (exempt(event.getEntity())) return;
        // Only bucket items are blocked; every other right-clicked item is unaffected.
        if (event.getItemStack().getItem() instanceof net.minecraft.world.item.BucketItem) {
            event.setCanceled(true);
        }
    }

    // ---- commands ---------------------------------------------------------

    @SubscribeEvent
    static void onCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        // Permission level 2, as for the rest of /wanderers.
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("wanderers").requires(s -> s.hasPermission(2))
            .then(net.minecraft.commands.Commands.literal("euthymia").executes(EuthymiaPlane::command)
                .then(net.minecraft.commands.Commands.literal("reset_intro").executes(EuthymiaPlane::resetIntro))));
    }

    /** Clears the intro flag so the plane greets the player again. */
    public static int resetIntro(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx) {
        // A source that is not a player returns 0, which tells Brigadier the command failed,
        // without any message.
        if (!(ctx.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return 0;
        player.setData(com.lanvetix.wanderers.registry.ModAttachments.EUTHYMIA_SEEN, false);
        ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "The Plane of Euthymia will greet you again."), false);
        return 1;
    }

    /**
     * Return points exist only in this static map, keyed by player UUID, so they are lost when the
     * server stops.
     */
    private static final java.util.Map<java.util.UUID, net.minecraft.core.GlobalPos> RETURN_TO = new java.util.HashMap<>();

    /** Toggles the player between the plane and the place they entered it from. */
    public static int command(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx) {
        var source = ctx.getSource();
        if (!(source.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Run this as a player."));
            return 0;
        }
        var server = source.getServer();
        // The player's current dimension decides the direction of the toggle.
        if (KEY.equals(player.level().dimension())) {
            // remove consumes the entry, so an old return point is never reused.
            var back = RETURN_TO.remove(player.getUUID());
            var dest = back == null ? null : server.getLevel(back.dimension());
            // With no entry, or a saved dimension that is no longer loaded, the player goes to the
            // overworld's shared spawn.
            if (dest == null) { dest = server.overworld(); back = net.minecraft.core.GlobalPos.of(net.minecraft.world.level.Level.OVERWORLD, dest.getSharedSpawnPos()); }
            var at = back.pos();
            // The player is centred on the saved block in x and z at its bottom y, keeping their
            // yaw with pitch reset to 0.
            player.teleportTo(dest, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player.getYRot(), 0);
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("You leave the Plane of Euthymia."), false);
            return 1;
        }
        var plane = server.getLevel(KEY);
        if (plane == null) { source.sendFailure(net.minecraft.network.chat.Component.literal("Dimension not loaded: " + KEY.location())); return 0; }
        // Entering again overwrites any earlier return point with the current block.
        RETURN_TO.put(player.getUUID(), net.minecraft.core.GlobalPos.of(player.level().dimension(), player.blockPosition()));
        // The player arrives 18 blocks south of the figure, facing north (yaw 180) toward it,
        // while the figure at yaw 0 faces south toward them.
        player.teleportTo(plane, 0.5, 65.0, 18.5, 180, 0);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("You stand on the Plane of Euthymia."), false);
        return 1;
    }
}
