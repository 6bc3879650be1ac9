package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.senses.CompanionSenses;
import com.lanvetix.wanderers.companion.traversal.Traversal;
import com.lanvetix.wanderers.companion.traversal.TraversalPose;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

/**
 * A companion: a tamable animal with a home base, a bed, visits to other bases, hand holding,
 * edge caution and traversal poses.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /**
     * Synced base id; 0 means none.
     */
    private static final EntityDataAccessor<Integer> HOME_BASE = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** -1 = nobody; &gt;= 0 = entity id of the player holding her hand. Synced. */
    private static final EntityDataAccessor<Integer> HAND_HOLDER = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /**
     * Stored as the pose's byte id and read back through TraversalPose.byId.
     */
    private static final EntityDataAccessor<Byte> TRAVERSAL_POSE = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);

    // ------ home travel ------
    private boolean travelingHome = false;
    private net.minecraft.core.BlockPos homeTarget = null;
    /** Dimension the travel is making for; slipping home across dimensions is why it is tracked. */
    private String homeDimension = null;
    /** Roaming radius around {@link #homeTarget}, fixed at the moment the departure begins. */
    private int homeRadius = 16;
    private int travelTicks = 0;
    /**
     * 20 ticks per second times 60, so 1200 ticks.
     */
    private static final int HOME_MAX_TICKS = 20 * 60; // give up after a minute of not finding home

    /** The base this companion is currently visiting, or 0 for none. */
    private int visitingBaseId;
    /** Game time the visit must have ended by. */
    private long visitUntil;
    /** Earliest game time their next visit may begin. */
    private long nextVisitAt;

    // ------ holding hands with the player ------
    private java.util.UUID handHeldBy;

    // ------ spirit beats ------
    /** A burst of end rod, snowflake and snowball particles as the spirit dissolves. */
    public void spiritDissolveVfx(ServerLevel server) {
        Vec3 c = getBoundingBox().getCenter();
        server.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, 0.35, 0.5, 0.35, 0.14);
        server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 50, 0.3, 0.45, 0.3, 0.12);
        server.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, c.y, c.z, 24, 0.3, 0.4, 0.3, 0.1);
    }

    /** A shrinking, turning ring of particles drawn in towards her as {@code progress} goes from 0 to 1. */
    public void spiritGatherVfx(ServerLevel server, float progress) {
        Vec3 c = getBoundingBox().getCenter();
        // Example: progress 0 gives radius 1.35, height c.y + 0.4 and pull 0.18; progress 1 gives
        // 0.15, c.y - 0.4 and 0.30.
        double radius = 1.2 * (1.0 - progress) + 0.15;
        int points = 10;
        for (int i = 0; i < points; i++) {
            // 2π spreads the ten points evenly; adding progress * 3 turns the ring three radians
            // over the whole gather.
            double angle = 6.283185307179586 * i / points + progress * 3.0;
            double px = c.x + Math.cos(angle) * radius;
            double pz = c.z + Math.sin(angle) * radius;
            double py = c.y + (0.5 - progress) * 0.8;
            double pull = 0.18 + progress * 0.12;
            // Count 0 makes the offsets a velocity, pulling each particle towards the centre.
            server.sendParticles(ParticleTypes.END_ROD, px, py, pz, 0, (c.x - px) * pull, (c.y - py) * pull,
                    (c.z - pz) * pull, 0.35);
            // Snowflakes on even points only, five of the ten.
            if ((i & 1) == 0) {
                server.sendParticles(ParticleTypes.SNOWFLAKE, px, py, pz, 0, (c.x - px) * pull, (c.y - py) * pull,
                        (c.z - pz) * pull, 0.25);
            }
        }
    }

    /** A smaller burst as the spirit comes back. */
    public void spiritReturnVfx(ServerLevel server) {
        Vec3 c = getBoundingBox().getCenter();
        server.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 22, 0.25, 0.4, 0.25, 0.06);
        server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 24, 0.25, 0.4, 0.25, 0.05);
    }

    /** The dimension her bed is in. */
    public String bedDimension(ServerLevel server) {
        // getProfileId must parse as a resource location; parse throws otherwise.
        return CompanionProgress.get(server).bedDimension(net.minecraft.resources.ResourceLocation.parse(getProfileId()));
    }

    /**
     * Give her this bed. The point is validated against HER OWN base, not the base
     * wherever the player is standing.
     *
     * <p>{@code null} clears it.
     */
    public boolean setBed(ServerLevel server, net.minecraft.core.BlockPos pos) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        if (pos == null) {
            // Clearing needs no base or dimension check.
            store.setBed(id, null, null);
            syncBed(store, id);
            return true;
        }

        HomeBase base = homeBase(server);
        String dim = server.dimension().location().toString();
        // Her own base must exist and be in this dimension; the clicked block may lie 5 blocks
        // out, but the head is held to 4 below.
        if (base == null || !base.dimension().equals(dim)) return false;
        // isLoaded is checked before BedFinder reads the block.
        if (!base.contains(pos, 5) || !server.isLoaded(pos)) return false;

        net.minecraft.core.BlockPos head =
                com.lanvetix.wanderers.companion.home.BedFinder.toHead(server, pos);
        if (head == null || !com.lanvetix.wanderers.companion.home.BedFinder.isUsable(server, head, store, id)) {
            return false;
        }
        // The head has to be inside HER base.
        if (!base.contains(head, 4)) return false;

        store.setBed(id, head, dim);
        syncBed(store, id);
        return true;
    }

    /**
     * Choose a free bed for herself inside her own base, when she is in its dimension.
     */
    public boolean chooseOwnBed(ServerLevel server) {
        HomeBase base = homeBase(server);
        if (base == null || !base.dimension().equals(server.dimension().location().toString())) {
            return false;
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        net.minecraft.core.BlockPos found =
                com.lanvetix.wanderers.companion.home.BedFinder.findFreeIn(server, base, id, this);
        if (found == null) return false;

        CompanionProgress store = CompanionProgress.get(server);
        store.setBed(id, found, base.dimension());
        syncBed(store, id);
        return true;
    }

    private HomeBase homeBase(ServerLevel server) {
        int id = CompanionProgress.get(server)
                .homeBaseId(net.minecraft.resources.ResourceLocation.parse(getProfileId()));
        // Zero means no base, so the store is not consulted.
        return id == 0 ? null : com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(id);
    }

    /**
     * How far she may stray for a base, counted from its centre to the farthest corner of its plot.
     */
    private static int leashRadius(HomeBase base) {
        // Half-extents are widened to double before multiplying to avoid int overflow. Example:
        // halves 10 and 10 give sqrt(200) = 14.14, rounded up to 15.
        return (int) Math.ceil(Math.sqrt(
                (double) base.plotHalfX() * base.plotHalfX() + (double) base.plotHalfZ() * base.plotHalfZ()));
    }

    /**
     * While she is neither recruited nor travelling home, and is in the dimension of the base she
     * belongs to at the moment, the restriction is that base's plot.
     */
    @Override
    public boolean isWithinRestriction(net.minecraft.core.BlockPos pos) {
        // On the client the vanilla restriction applies unchanged.
        if (!(level() instanceof ServerLevel server)) return super.isWithinRestriction(pos);
        if (isRecruited() || travelingHome) return super.isWithinRestriction(pos);

        HomeBase base = effectiveHome(server);
        // With no base, or a base in another dimension, the vanilla restriction stands.
        if (base == null || !server.dimension().location().toString().equals(base.dimension())) {
            return super.isWithinRestriction(pos);
        }
        // Against the PLOT and not the physical building.
        return base.containsPlot(pos, 0);
    }

    /**
     * While going home: walk to the marker and settle there. When no player is near, or after a minute,
     * she slips away home instead.
     */
    private void tickGoHome(ServerLevel server) {
        travelTicks++;
        boolean sameDimension = server.dimension().location().toString().equals(homeDimension);

        if (sameDimension && homeTarget != null) {
            // Squared distances; homeRadius 16 means within 256 squared blocks of the marker's
            // centre.
            if (position().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(homeTarget)) <= (double) homeRadius * homeRadius) {
                arriveHome(this, homeTarget, homeRadius);
                return;
            }
            // Re-paths once every 20 ticks rather than every tick.
            if (travelTicks % 20 == 0) {
                getNavigation().moveTo(homeTarget.getX() + 0.5, homeTarget.getY(), homeTarget.getZ() + 0.5, 1.0);
            }
        }
        // Visible and not timed out → keep walking (do NOT relocate out from under a player's line of sight).
        boolean watched = server.getNearestPlayer(this, 32.0) != null;
        // She keeps walking only while a player is within 32 blocks and no more than 1200 ticks
        // have passed; otherwise she slips away. In another dimension this is the only way home.
        if (watched && travelTicks <= HOME_MAX_TICKS) return;
        slipAwayHome(server);
    }

    /**
     * She goes: a teleport within the same dimension, a dimension transfer otherwise. When the home
     * dimension is not loaded she stays where she is.
     */
    private void slipAwayHome(ServerLevel server) {
        // Target and radius are copied first because after a dimension transfer arriveHome runs on
        // the entity that arrived, and it is given these values rather than reading its own
        // fields.
        net.minecraft.core.BlockPos target = homeTarget;
        int radius = homeRadius;
        if (target == null) {
            travelingHome = false;
            return;
        }

        ServerLevel destination = server;
        if (homeDimension != null && !server.dimension().location().toString().equals(homeDimension)) {
            net.minecraft.resources.ResourceLocation dim =
                    net.minecraft.resources.ResourceLocation.tryParse(homeDimension);
            ServerLevel other = dim == null ? null
                    : server.getServer().getLevel(
                            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim));
            if (other == null) {
                com.lanvetix.wanderers.Wanderers.LOGGER.warn(
                        "[Wanderers] {} cannot go home: dimension {} is not loaded. She stays where she is.",
                        getProfileId(), homeDimension);
                travelingHome = false;
                return;
            }
            destination = other;
        }

        // Reference comparison is enough: destination is either this level itself or a different
        // level instance.
        if (destination == server) {
            net.minecraft.core.BlockPos landing = safeLanding(server, target);
            teleportTo(landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5);
            arriveHome(this, target, radius);
            return;
        }

        net.minecraft.core.BlockPos landing = safeLanding(destination, target);
        net.minecraft.world.entity.Entity moved = changeDimension(new net.minecraft.world.level.portal.DimensionTransition(
                destination, net.minecraft.world.phys.Vec3.atBottomCenterOf(landing),
                net.minecraft.world.phys.Vec3.ZERO, getYRot(), getXRot(),
                net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING));
        // Cleared on the departing instance whether or not the transfer produced an entity.
        travelingHome = false;
        // The transfer hands back the entity that arrived in the other level.
        if (moved instanceof CompanionEntity arrived) {
            arriveHome(arrived, target, radius);
        }
    }

    /**
     * Somewhere she can be standing: two free blocks over a solid one, searched up to eight blocks above
     * and below the centre, else the surface there.
     */
    private static net.minecraft.core.BlockPos safeLanding(ServerLevel level, net.minecraft.core.BlockPos centre) {
        for (int offset = 0; offset <= 8; offset++) {
            // Search order is 0, +1, -1, +2, -2 up to ±8, so at each distance the spot above is
            // tried before the one below.
            for (int sign = 1; sign >= -1; sign -= 2) {
                net.minecraft.core.BlockPos at = centre.above(offset * sign);
                // Skips offset 0 with sign -1, which is the centre again.
                if (!(offset == 0 && sign < 0)
                        && level.isEmptyBlock(at)
                        && level.isEmptyBlock(at.above())
                        && !level.isEmptyBlock(at.below())) {
                    return at;
                }
            }
        }
        // Used only when no standable spot lies within eight blocks; the heightmap ignores leaves,
        // so she lands on the ground under a canopy.
        return level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre);
    }

    private static void arriveHome(CompanionEntity companion, net.minecraft.core.BlockPos center, int radius) {
        companion.travelingHome = false;
        companion.travelTicks = 0;
        // Stops the walk home so the old path does not pull her past the new restriction.
        companion.getNavigation().stop();
        // Re-seat the vanilla home restriction where she just walked in.
        companion.restrictTo(center, radius);
    }

    /** The base she is visiting, or her own home base when she is not visiting. */
    public int effectiveHomeBaseId() {
        // A visit takes precedence over her own base.
        return visitingBaseId != 0 ? visitingBaseId : getHomeBaseId();
    }

    private HomeBase effectiveHome(ServerLevel server) {
        int id = effectiveHomeBaseId();
        return id == 0 ? null : com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(id);
    }

    /**
     * Now and then she visits another base of the same owner, in the same dimension and within 96 blocks.
     *
     * <p>Only ever towards a base where another companion is at home.
     */
    private void maybeVisit(ServerLevel server) {
        long now = server.getGameTime();
        if (visitingBaseId != 0 || getHomeBaseId() == 0) return;
        if (isSleeping() || isInteracting() || com.lanvetix.wanderers.companion.social.CombatState.fighting(this)) return;

        // Waits until nextVisitAt; then each call has a 0.4% chance of starting a visit.
        if (now < nextVisitAt || nextVisitAt - now > 24000L) return;
        if (getRandom().nextFloat() >= 0.004f) return;

        HomeBase mine = homeBase(server);
        if (mine == null) return;

        java.util.List<HomeBase> options = new java.util.ArrayList<>();
        for (HomeBase other : com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).ownedBy(mine.owner())) {
            if (other.id() == mine.id() || !other.dimension().equals(mine.dimension())) continue;
            // Compared squared: 96 * 96 = 9216.
            if (other.center().distSqr(mine.center()) > 96.0 * 96.0) continue;
            // Somebody there to be visited BY.
            if (server.getEntitiesOfClass(CompanionEntity.class, new net.minecraft.world.phys.AABB(other.center()).inflate(other.plotRadius()),
                    c -> c != this && !c.isRecruited() && c.getHomeBaseId() == other.id()).isEmpty()) continue;
            options.add(other);
        }
        if (options.isEmpty()) {
            // With nowhere to go she waits 6000 ticks before looking again.
            nextVisitAt = now + 6000L;
            return;
        }

        HomeBase host = options.get(getRandom().nextInt(options.size()));
        visitingBaseId = host.id();
        // The visit lasts 4800 to 11999 ticks (24000 / 5 plus 0 to 7199), so a fresh visit always
        // passes the "more than 12000 ticks left" check in updateHomeAnchor.
        visitUntil = now + 24000L / 5 + getRandom().nextInt(7200);
        // The leash follows the visit.
        restrictTo(host.center(), leashRadius(host));
    }

    private void endVisit(ServerLevel server) {
        visitingBaseId = 0;
        visitUntil = 0;
        // Do not look for somebody again straight away.
        nextVisitAt = server.getGameTime() + 24000L;

        // Be home again, and the leash with her.
        HomeBase mine = homeBase(server);
        if (mine != null) restrictTo(mine.center(), leashRadius(mine));
        else clearRestriction();
    }

    /**
     * Keep the movement restriction in step with her home BASE: held inside the property, moved to the
     * base she is visiting while a visit lasts, and ended when there is no base to go home to. When she
     * is outside her plot she slips away home.
     */
    private void updateHomeAnchor(ServerLevel server) {
        if (isRecruited() || travelingHome) return;

        if (visitingBaseId != 0) {
            long now = server.getGameTime();
            HomeBase host = com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(visitingBaseId);
            // A visit ends when the host base is gone, when its time is up, or when more than
            // 12000 ticks remain, which maybeVisit never sets.
            if (host == null || now >= visitUntil || visitUntil - now > 24000L / 2) {
                endVisit(server);
            } else if (!hasRestriction()) {
                restrictTo(host.center(), leashRadius(host));
            }
            return;
        }

        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.parse(getProfileId());
        int baseId = CompanionProgress.get(server).homeBaseId(id);

        // Zero in the store means she has no base; the cleanup runs only once, while the synced id
        // still says otherwise.
        if (baseId == 0) {
            if (getHomeBaseId() != 0) {
                // The base is gone, and her bed goes with it.
                CompanionProgress store = CompanionProgress.get(server);
                store.setBed(id, null, null);
                entityData.set(HOME_BASE, 0);
                syncBed(store, id);
                clearRestriction(); // frees her.
            }
            return;
        }

        HomeBase base = com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(baseId);
        // A stored id whose base is missing is reset to 0 in the store as well, so this branch is
        // not hit again.
        if (base == null) {
            // The stored base no longer exists.
            CompanionProgress store = CompanionProgress.get(server);
            store.setHomeBaseId(id, 0);
            store.setBed(id, null, null);
            entityData.set(HOME_BASE, 0);
            syncBed(store, id);
            clearRestriction();
            return;
        }

        // Judged against the PLOT, not the building it happens to contain.
        boolean sameDimension = server.dimension().location().toString().equals(base.dimension());
        // An 8-block margin around the plot keeps her from slipping away the moment she steps just
        // outside.
        if (sameDimension && base.containsPlot(blockPosition(), 8)) {
            if (!hasRestriction()) restrictTo(base.center(), leashRadius(base));
        } else {
            // The fields are set first because slipAwayHome reads them, not parameters.
            homeTarget = base.center();
            homeDimension = base.dimension();
            homeRadius = leashRadius(base);
            slipAwayHome(server);
        }
    }

    /**
     * A kind word: a little affinity, a happy moodlet and the interact animation.
     */
    public void praise() {
        addAffinity(3);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 5, 6, "A kind word"));
        playActionAnim("interact");
    }

    /** A pat on the head: a shy face, affinity, a happy moodlet, hearts and a soft sound. */
    public void headPat(ServerPlayer by) {
        express(null, 0, CompanionExpression.Face.SHY, 120);
        addAffinity(3);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 5, 6, "A hand on my head"));
        by.swing(InteractionHand.MAIN_HAND, true);
        getLookControl().setLookAt(by, 30.0F, 30.0F);
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HEART, getX(), getY(1.9), getZ(), 3, 0.25, 0.1, 0.25, 0.02);
            server.playSound(null, blockPosition(), SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.6F, 1.5F);
        }
    }

    /** Whether a player holds her hand. */
    public boolean isHoldingHands() {
        // -1 means nobody; any entity id is zero or greater.
        return entityData.get(HAND_HOLDER) >= 0;
    }

    /** Who, when somebody has. */
    public net.minecraft.world.entity.player.Player getHandHolder() {
        int id = entityData.get(HAND_HOLDER);
        // Entity ids are per level, so a holder who left or is in another level gives null.
        return id >= 0 && level().getEntity(id) instanceof net.minecraft.world.entity.player.Player p ? p : null;
    }

    /**
     * Take the player's hand, or let go when a hand is already held.
     */
    public void takeHand(ServerPlayer by) {
        // A toggle: a second call lets go, whoever makes it.
        if (isHoldingHands()) {
            releaseHand();
            return;
        }
        handHeldBy = by.getUUID();
        // The entity id is what clients see; the UUID stays on the server only.
        entityData.set(HAND_HOLDER, by.getId());

        express(null, 0, com.lanvetix.wanderers.companion.CompanionExpression.Face.SHY, 160);
        addAffinity(2);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 6, 8, "Hand in hand"));
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HEART, getX(), getY(1.6), getZ(), 4, 0.3, 0.2, 0.3, 0.02);
        }
    }

    public void releaseHand() {
        handHeldBy = null;
        entityData.set(HAND_HOLDER, -1);
        getNavigation().stop(); // stand here
    }

    // ------ climbing ------

    private String climbStatus = "";
    public void setClimbStatus(String status) { this.climbStatus = status; }
    public String getClimbStatus() { return climbStatus; }

    // ------ dive ------

    private String diveStatus = "";
    /** While diving, edge caution is off. */
    private boolean diving;
    private static final float EDGE_DROP = 1.0F;
    private static final double BANTER_RANGE = 35.0;
    private static final float VILLAGE_TALK_SHARE = 0.45F;
    private static final int GLANCE_TICKS = 180;
    private Entity glanceTarget;
    private long glanceUntil;

    public void setDiveStatus(String status) {
        diveStatus = status;
    }

    public String getDiveStatus() {
        return diveStatus;
    }

    public void setDiving(boolean diving) {
        this.diving = diving;
    }

    public boolean isDiving() {
        return diving;
    }

    /** Whether a goal of this type is running right now. */
    public boolean isRunningGoal(Class<?> goalType) {
        for (WrappedGoal wrapped : goalSelector.getAvailableGoals()) {
            if (wrapped.isRunning() && goalType.isInstance(wrapped.getGoal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Veto (zero) any horizontal step that would carry her off a ledge, while she moves on her own on the
     * ground with no path to follow.
     *
     * <p>Never applies while rising, downed, sleeping or diving.
     */
    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 motion, MoverType mover) {
        // !(y > 0) also lets through a NaN y. Only self-driven motion with a finished path is
        // vetoed, so path following and knockback are never held back.
        if (!(motion.y > 0.0) && onGround() && !isDowned() && !isSleeping() && !diving && mover == MoverType.SELF
                && getNavigation().isDone()) {
            double x = motion.x;
            double z = motion.z;
            if (x != 0.0 && wouldStepIntoAir(x, 0.0)) {
                x = 0.0;
            }
            if (z != 0.0 && wouldStepIntoAir(0.0, z)) {
                z = 0.0;
            }
            // Each axis alone can be safe while the diagonal corner is air, so the combined step
            // is checked too and both axes are dropped.
            if (x != 0.0 && z != 0.0 && wouldStepIntoAir(x, z)) {
                x = 0.0;
                z = 0.0;
            }
            return x == motion.x && z == motion.z ? motion : new Vec3(x, motion.y, z);
        }
        return motion;
    }

    /** Whether the block layer under her feet, shifted by this step, is empty. */
    private boolean wouldStepIntoAir(double dx, double dz) {
        net.minecraft.world.phys.AABB feet = getBoundingBox();
        // A one-block slab just under her feet, shifted by the step; the 1e-6 keeps it clear of
        // the block she stands on.
        net.minecraft.world.phys.AABB probe = new net.minecraft.world.phys.AABB(
            feet.minX + dx,     feet.minY - 1.0 - 1.0e-6, feet.minZ + dz,
            feet.maxX + dx,     feet.minY - 1.0e-6,       feet.maxZ + dz);
        // Empty means no collision shape, so non-solid blocks with no collision count as air.
        return level().noCollision(this, probe);
    }

    // ------ physical presence ------

    /**
     * She does not push her owner or the player holding her hand, and a downed body pushes nothing.
     */
    @Override protected void doPush(net.minecraft.world.entity.Entity other) {
        if (isDowned()) return;
        // The player who owns her is not pushed; she gives way instead, see push() below.
        if (other == getOwner()) return;
        if (isHoldingHands() && other == getHandHolder()) return;
        super.doPush(other);
    }

    @Override public void push(net.minecraft.world.entity.Entity other) {
        if (isHoldingHands() && other == getHandHolder()) return;
        // When her owner walks into her, she steps aside.
        if (other == getOwner()) { yieldTo(other); return; }
        super.push(other);
    }

    /** Moves her away from the pusher by the amount vanilla's push would. */
    private void yieldTo(net.minecraft.world.entity.Entity other) {
        // Mirrors vanilla's push maths. Example: owner 0.25 blocks away on x gives d = sqrt(0.25)
        // = 0.5, xd = 0.5, f = min(1, 2) * 0.05 = 0.05, so she moves -0.025 on x.
        double xd = other.getX() - getX();
        double zd = other.getZ() - getZ();
        double d = net.minecraft.util.Mth.absMax(xd, zd);
        // Below 0.01 the division would blow up, so she does not move at all.
        if (d < 0.01) return;
        d = Math.sqrt(d);
        xd /= d;
        zd /= d;
        double f = Math.min(1.0, 1.0 / d);
        f *= 0.05;
        // The velocity overload, not push(Entity), so this does not loop back into push below.
        if (!isVehicle() && isPushable()) push(-xd * f, 0.0, -zd * f);
    }

    @Override public boolean isPushable() {
        // Not while her hand is held, nor while she is down.
        if (isHoldingHands()) return false;
        return !isDowned() && super.isPushable();
    }
    @Override public boolean isPushedByFluid() {
        // A downed body is not carried by fluids.
        return !isDowned() && super.isPushedByFluid();
    }
    @Override public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) {
        // A downed body is not thrown by explosions.
        return isDowned() || super.ignoreExplosion(explosion);
    }

    // ------ senses ------
    private final CompanionSenses senses = new CompanionSenses(this);

    // ------ traversal ------
    private final Traversal traversal = new Traversal(this);

    public Traversal traversal() {
        return traversal;
    }

    /** No suffocation while a traversal is active. */
    @Override
    public boolean isInWall() {
        // Reporting not-in-wall stops suffocation damage while a traversal moves her through
        // blocks.
        return !traversal.active() && super.isInWall();
    }

    /** On the ceiling, light is sampled a little above her position. */
    @Override
    public Vec3 getLightProbePosition(float partialTick) {
        TraversalPose pose = getTraversalPose();
        // Only the five ceiling poses move the probe up 0.4.
        if (pose != TraversalPose.CEILING_IDLE && pose != TraversalPose.CEILING_WALK
                && pose != TraversalPose.CEILING_RUN && pose != TraversalPose.STAND_TO_CEILING
                && pose != TraversalPose.CEILING_TO_FALL) {
            return super.getLightProbePosition(partialTick);
        }
        return getPosition(partialTick).add(0.0, 0.4, 0.0);
    }

    // ------ replicated clip selector ------
    /**
     * The clip to render, as {@code "<clip>#<serial>"}, or empty for none. Synced.
     */
    private static final EntityDataAccessor<String> KIT_CLIP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /** Low four bits: the weapon index; bit 0x10: mayhem. Synced. */
    private static final EntityDataAccessor<Byte> KIT_WEAPON =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);

    /** Counts clip starts, so the same clip played again is seen as a new one. */
    private int kitClipSerial;
    private static final long GIFT_COOLDOWN_TICKS = 12000L;

    public void playKitClip(String clip) {
        // Pre-increment, so the first clip is "name#1"; an empty name clears the clip and leaves
        // the counter alone.
        entityData.set(KIT_CLIP, clip.isEmpty() ? "" : clip + "#" + ++kitClipSerial);
    }

    public String getKitClip() {
        return entityData.get(KIT_CLIP);
    }

    public int getKitWeapon() {
        // Low four bits give 0 to 15.
        return entityData.get(KIT_WEAPON) & 0xf;
    }

    public boolean isKitMayhem() {
        return (entityData.get(KIT_WEAPON) & 0x10) != 0;
    }

    /**
     * Evasive traversal poses cannot be hit by projectiles.
     */
    @Override
    public boolean canBeHitByProjectile() {
        return !getTraversalPose().evade() && super.canBeHitByProjectile();
    }

    public void setTraversalPose(TraversalPose pose) {
        entityData.set(TRAVERSAL_POSE, pose.id());
    }

    public TraversalPose getTraversalPose() {
        return TraversalPose.byId(entityData.get(TRAVERSAL_POSE));
    }

    public CompanionSenses senses() {
        return senses;
    }

    /** Registers her hearing with the server level. */
    public void updateDynamicGameEventListener(
            java.util.function.BiConsumer<net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, ServerLevel> consumer) {
        // Hearing is registered only on the server.
        if (level() instanceof ServerLevel server) consumer.accept(senses.ears(), server);
    }

    /**
     * Her look sense, run after vanilla has had its turn, unless she has a target, a live glance,
     * an interaction or a cast.
     */
    @Override
    protected void customServerAiStep() {
        // Vanilla runs first so her look sense is applied last and is not overwritten this tick.
        super.customServerAiStep();
        if (getTarget() == null && glanceTargetLive() == null
                && !isInteracting() && !isCasting()) senses.applyLook();
    }

    public void glanceAt(net.minecraft.world.entity.Entity other) {
        // Null or herself is ignored.
        if (other == null || other == this) return;
        glanceTarget = other;
        // The glance lasts 180 ticks, nine seconds, from the current tick count.
        glanceUntil = tickCount + GLANCE_TICKS;
        getLookControl().setLookAt(other, 30.0F, 30.0F);
    }

}
