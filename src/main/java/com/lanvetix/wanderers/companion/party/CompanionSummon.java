package com.lanvetix.wanderers.companion.party;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionTravelEvents;
import com.lanvetix.wanderers.companion.RecruitStage;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Summon Bell calling the companions the player can reach.
 *
 * <p>{@link #ring} counts who answers and queues a delayed summon on a short list; the {@link ServerTickEvent}
 * handler below drains it. With nothing queued that handler does nothing.
 */
@EventBusSubscriber(modid = "wanderers")
public final class CompanionSummon {
    /** How long after ringing the bell the companions appear. */
    private static final int MIN_DELAY = 60;     // 3 s
    /**
     * Upper bound of the arrival delay, inclusive; the roll in ring() spans MIN_DELAY to
     * MAX_DELAY, so 60 to 200 ticks.
     */
    private static final int MAX_DELAY = 200;    // 10 s

    /** How long the follow teleport stays suppressed after a companion is set down. */
    private static final int WALK_IN_TICKS = 200;
    /**
     * First radius tried for the group's landing spot; 7 and then 4 blocks are the fallbacks
     * before the player's own position.
     */
    private static final double ARRIVAL_DISTANCE = 11D;
    /** Random swing of the arrival bearing either side of straight behind the player. */
    private static final double ARRIVAL_JITTER = Math.toRadians(40D);
    /** Distance of each companion from the arrival spot. */
    private static final double GROUP_SPREAD = 1.7D;
    /**
     * Golden angle in radians (about 137.5 degrees); stepping by it keeps neighbours on the spiral
     * from lining up, so a few companions do not stack on one side of the centre.
     */
    private static final double GOLDEN_ANGLE = 2.399963D;

    /**
     * ALL calls every answering companion; FOLLOWING calls only those whose stance is FOLLOW.
     */
    public enum Mode { ALL, FOLLOWING }

    /**
     * Server-thread state shared by all players. At most one entry per player, because ring()
     * removes any earlier one first. Cleared when the server stops.
     */
    private static final java.util.List<Pending> QUEUE = new java.util.ArrayList<>();

    /**
     * The called list is fixed at ring time; gather() re-checks each body on arrival, so a
     * companion that dies or changes stance in the meantime drops out.
     */
    private record Pending(UUID player, Mode mode, long dueAt, List<ResourceLocation> called, ResourceKey<Level> where) {
    }

    private CompanionSummon() {
    }

    /**
     * Ring. Works out who answers and kicks off their summon. Returns how many it called, which is the figure the
     * chat line reports — so it is counted by the same rule the gathering itself uses.
     */
    public static int ring(final ServerPlayer player, final Mode mode) {
        // A client-side level has no ticket or entity lookup, so nothing is called.
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        var called = called(player, level, mode);
        if (called.isEmpty()) {
            return 0;
        }

        // nextInt bound is exclusive, hence the +1: 141 possible values, giving a delay of 60..200
        // ticks.
        long delay = MIN_DELAY + player.getRandom().nextInt(MAX_DELAY - MIN_DELAY + 1);
        // One ring in flight per player: ringing again reschedules rather than stacking arrivals.
        QUEUE.removeIf(p -> p.player.equals(player.getUUID()));
        // Due time is absolute game time in the dimension rung from; the tick handler drops the
        // entry if the player leaves that dimension.
        QUEUE.add(new Pending(player.getUUID(), mode, level.getGameTime() + delay, called, level.dimension()));

        // Tickets are placed at once so that unloaded bodies start loading during the delay rather
        // than at arrival.
        keepAwake(level, called);
        Wanderers.LOGGER.info("[Wanderers] Bell rung by {} ({}): {} called, due in {} ticks (t={} -> {}).",
                player.getGameProfile().getName(), mode, called.size(), delay,
                level.getGameTime(), level.getGameTime() + delay);
        return called.size();
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        QUEUE.clear();
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Early exit keeps the per-tick cost at nothing while no bell is pending.
        if (QUEUE.isEmpty()) {
            return;
        }
        var due = QUEUE.iterator();
        while (due.hasNext()) {
            var pending = due.next();
            var player = event.getServer().getPlayerList().getPlayer(pending.player);
            // Removal goes through the iterator; the loop would throw
            // ConcurrentModificationException if it removed from QUEUE directly.
            if (player == null || !(player.level() instanceof ServerLevel level)) {
                due.remove();
                continue;
            }
            // A ring does not outlive a trip to another dimension.
            if (!level.dimension().equals(pending.where)) {
                due.remove();
                continue;
            }
            if (level.getGameTime() < pending.dueAt) {
                // Chunk tickets expire, so they are renewed every tick until the ring lands.
                keepAwake(level, pending.called);
                continue;
            }
            // Removed before arrive() runs, so a ring during arrival cannot be dropped with this
            // entry.
            due.remove();
            arrive(player, level, pending);
        }
    }

    private static void arrive(final ServerPlayer player, final ServerLevel level, final Pending pending) {
        var coming = gather(player, level, pending.mode, pending.called);
        Wanderers.LOGGER.info("[Wanderers] Bell arriving: {} called, {} gathered.", pending.called.size(), coming.size());
        // Diagnostics only; nothing below depends on this block.
        if (coming.size() < pending.called.size()) {
            // Log which ones did not come and why.
            var store = CompanionProgress.get(level);
            var why = new StringBuilder();
            for (var id : pending.called) {
                var body = body(level, store.bodyUUID(id));
                if (body != null && coming.contains(body)) {
                    continue;
                }
                why.append("\n  ").append(id.getPath()).append(": ");
                if (body == null) {
                    why.append("no loaded body (uuid ").append(store.bodyUUID(id)).append(')');
                } else {
                    why.append("alive=").append(body.isAlive())
                            .append(" downed=").append(body.isDowned())
                            .append(" recruited=").append(body.isRecruited())
                            .append(" mine=").append(body.belongsTo(player))
                            .append(" stance=").append(body.getCommandMode());
                }
            }
            Wanderers.LOGGER.info("[Wanderers] Bell: called {}, {} answered.{}",
                    pending.called.size(), coming.size(), why);
        }
        if (coming.isEmpty()) {
            player.displayClientMessage(Component.literal("Nobody answered the bell.").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // One spot for the whole group, chosen behind the player with some jitter. Each radius tries eight headings
        // fanning out from the bearing; the first safe landing wins, otherwise they land on the player.
        double bearing = Math.toRadians(player.getYRot()) + Math.PI
                + (player.getRandom().nextDouble() * 2D - 1D) * ARRIVAL_JITTER;
        Vec3 centre = null;
        // Far to near: the first safe landing at the largest radius wins.
        for (double distance : new double[]{ARRIVAL_DISTANCE, 7D, 4D}) {
            for (int spread = 0; spread < 8; spread++) {
                // Integer division pairs the headings: spread 0,1,2,3,4… gives step 0,0,45,45,90…
                // degrees, alternating sides, so headings go 0, 0, +45, −45, +90, −90, +135, −135
                // from the bearing.
                double step = (Math.PI / 4D) * ((spread + 1) / 2);
                double angle = bearing + (spread % 2 == 0 ? step : -step);
                // Minecraft yaw 0 faces +Z, and direction is (−sin, cos), so this offset lies
                // along the angle.
                var want = player.position().add(-Math.sin(angle) * distance, 0D, Math.cos(angle) * distance);
                // Only the first companion is checked here; each one gets its own safeLanding
                // check in the loop below.
                var spot = CompanionTravelEvents.landingOrNull(level, coming.get(0), want);
                if (spot != null) {
                    centre = spot;
                    // Bearing is updated so that facing and the compass line match the heading
                    // actually used.
                    bearing = angle;
                    break;
                }
            }
            if (centre != null) {
                break;
            }
        }
        if (centre == null) {
            centre = player.position();
        }

        // Spread the group around the spot on a golden-angle spiral, each one set down facing the player.
        int index = 0;
        for (var c : coming) {
            // Index 0 lands at angle 0, still GROUP_SPREAD away from the centre rather than on it.
            double angle = (index++) * GOLDEN_ANGLE;
            var want = centre.add(Math.cos(angle) * GROUP_SPREAD, 0D, Math.sin(angle) * GROUP_SPREAD);
            var spot = CompanionTravelEvents.safeLanding(level, c, want, centre);
            // Dismount before being moved.
            if (c.isPassenger()) {
                // A passenger's position follows its vehicle, so the teleport would not hold while
                // it is riding.
                c.stopRiding();
            }
            c.getNavigation().stop();
            c.setDeltaMovement(Vec3.ZERO);
            c.teleportTo(spot.x, spot.y, spot.z);
            Wanderers.LOGGER.info("[Wanderers]   {} set down at {} {} {} ({} blocks from him).",
                    c.getProfileId(),
                    String.format(java.util.Locale.ROOT, "%.1f", spot.x),
                    String.format(java.util.Locale.ROOT, "%.1f", spot.y),
                    String.format(java.util.Locale.ROOT, "%.1f", spot.z),
                    String.format(java.util.Locale.ROOT, "%.1f", Math.sqrt(spot.distanceToSqr(player.position()))));
            // Bearing points from the player to the spot; adding 180 degrees turns the companion
            // back toward the player.
            c.setYRot((float) Math.toDegrees(bearing) + 180F);
            c.setYBodyRot(c.getYRot());
            c.setYHeadRot(c.getYRot());
            // Arrives in FOLLOW whatever she was last told.
            if (c.getCommandMode() != CommandMode.FOLLOW) {
                // A companion arriving in a held stance would otherwise stay at the landing spot.
                c.setCommandMode(CommandMode.FOLLOW);
            }
            // Hold off the follow teleport while she walks in.
            c.suppressFollowTeleport(WALK_IN_TICKS);
        }

        // Singular or plural line, naming the side they arrived on.
        player.displayClientMessage(Component.literal(coming.size() == 1
                ? "She is here — " + compass(bearing) + " of you."
                : "They are here — " + compass(bearing) + " of you.").withStyle(ChatFormatting.GOLD), true);

        // The sound plays at the group's centre, not at the player, so it shows where they came
        // from.
        level.playSound(null, centre.x, centre.y, centre.z,
                SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.NEUTRAL, 0.7F, 1.4F);
    }

    /** A bearing (horizontal, radians) rendered as the side of the player she is standing on. */
    private static String compass(final double bearing) {
        String[] points = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
        // Index 0 is south, because yaw 0 faces +Z. The & 7 wraps negatives and values past 360:
        // −90 degrees gives −2 & 7 = 6, east.
        int index = (int) Math.round(Math.toDegrees(bearing) / 45D) & 7;
        return points[index];
    }

    /**
     * The recruited companions of this player that a ring would call. A loaded body must pass {@link #answers};
     * one without a loaded body is called if her last known position is in this dimension.
     */
    private static java.util.List<ResourceLocation> called(final ServerPlayer player, final ServerLevel level, final Mode mode) {
        var store = CompanionProgress.get(level);
        String here = level.dimension().location().toString();
        var out = new java.util.ArrayList<ResourceLocation>();
        for (var profile : store.knownCompanions()) {
            // A null owner never equals the player's UUID, so unowned profiles are skipped.
            if (!player.getUUID().equals(store.ownerPlayer(profile)) || store.stage(profile) != RecruitStage.RECRUITED) {
                continue;
            }
            var body = body(level, store.bodyUUID(profile));
            if (body != null) {
                if (answers(player, body, mode)) {
                    out.add(profile);
                }
                continue;
            }
            // Unloaded bodies are trusted on stored state alone; answers() is applied only once
            // they load, in gather().
            if (!here.equals(store.lastDimension(profile)) || store.lastPos(profile) == null) {
                continue;
            }
            out.add(profile);
        }
        return out;
    }

    /**
     * Holds the chunk at the last known position of each called companion whose body is not loaded, so she can be
     * loaded by the time the ring lands.
     */
    private static void keepAwake(final ServerLevel level, final java.util.List<ResourceLocation> called) {
        var store = CompanionProgress.get(level);
        for (var id : called) {
            if (body(level, store.bodyUUID(id)) != null) {
                continue;
            }
            BlockPos last = store.lastPos(id);
            if (last != null) {
                // Radius 3 around the last chunk, with the PORTAL ticket type. A null position
                // gets no ticket, and that body can only arrive if it is loaded by other means.
                level.getChunkSource().addRegionTicket(TicketType.PORTAL,
                        new ChunkPos(last), 3, last);
            }
        }
    }

    /** Live bodies that actually answer the call right now — the same test called() applies, so the count it
     * reports is a count of arrivals. */
    private static java.util.List<CompanionEntity> gather(final ServerPlayer player, final ServerLevel level, final Mode mode,
                                                          final java.util.List<ResourceLocation> called) {
        var store = CompanionProgress.get(level);
        var seen = new java.util.HashSet<UUID>();
        var out = new java.util.ArrayList<CompanionEntity>();
        for (var id : called) {
            var body = body(level, store.bodyUUID(id));
            // `seen` guards against one body being reached by two profiles; the && order means
            // answers() runs only for bodies not yet seen.
            if (body != null && seen.add(body.getUUID()) && answers(player, body, mode)) {
                out.add(body);
            }
        }
        // Loaded in this level but not reached through the stored UUID: catch them by the same test.
        for (var near : level.getEntities(EntityTypeTest.forClass(CompanionEntity.class),
                c -> answers(player, c, mode))) {
            if (seen.add(near.getUUID())) {
                out.add(near);
            }
        }
        return out;
    }

    private static boolean answers(final ServerPlayer player, final CompanionEntity c, final Mode mode) {
        // Same test for called() and gather(), so the reported count and the arrivals agree for
        // loaded bodies.
        return c.isAlive() && !c.isDowned() && c.isRecruited() && c.belongsTo(player)
                && (mode == Mode.ALL || c.getCommandMode() == CommandMode.FOLLOW);
    }

    private static CompanionEntity body(final ServerLevel level, final UUID uuid) {
        if (uuid == null) {
            return null;
        }
        var e = level.getEntity(uuid);
        // A UUID resolving to some other entity type counts as no body.
        return e instanceof CompanionEntity c ? c : null;
    }

    /** Debug state of everything the bell's loop depends on. */
    @SuppressWarnings("MagicNumber")
    public static String describe(final ServerPlayer player, final Mode mode) {
        if (!(player.level() instanceof ServerLevel level)) {
            return "not on a server level";
        }
        var store = CompanionProgress.get(level);
        String here = level.dimension().location().toString();
        var sb = new StringBuilder("§6Summon Bell (" + mode + ") in " + here + "§r\n");
        for (var id : store.knownCompanions()) {
            boolean mine = player.getUUID().equals(store.ownerPlayer(id));
            var stage = store.stage(id);
            var body = body(level, store.bodyUUID(id));
            sb.append("  ").append(id.getPath())
                    .append(" · mine ").append(mine)
                    .append(" · ").append(stage)
                    .append(" · body ").append(store.bodyUUID(id) == null ? "§cnone§r" : "yes")
                    .append(" · loaded ").append(body != null ? "yes" : "§eno§r")
                    .append(" · lastDim ").append(store.lastDimension(id) == null ? "§cnull§r" : (here.equals(store.lastDimension(id)) ? "here" : store.lastDimension(id)))
                    .append(" · lastPos ").append(store.lastPos(id) == null ? "§cnull§r" : store.lastPos(id).toShortString());
            if (body != null) {
                sb.append(" · ").append(body.getCommandMode());
            }
            sb.append('\n');
        }
        // How many a ring would call right now, by the same rule the bell uses.
        sb.append("  §7→ would call ").append(called(player, level, mode).size());
        return sb.toString();
    }
}
