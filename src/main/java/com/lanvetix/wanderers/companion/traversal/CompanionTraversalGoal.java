package com.lanvetix.wanderers.companion.traversal;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.HarleyKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The traversal <em>brain</em>: decides which move to make and when to leave a perch for the player.
 * It plans and launches the moves; {@link Traversal} plays them out.
 *
 * <p>A move must be worth it: the acrobatics exist to close ground and reach the player (or a foe),
 * not to jump for their own sake. {@link #needsLeapToOwner} and {@link #planReach} encode that.
 */
public class CompanionTraversalGoal extends Goal {

    /**
     * Planning runs only on every tenth canUse call while no move is active. The counter starts at
     * zero, so the first call plans at once.
     */
    private static final int THINK_EVERY = 10;
    /** Height mismatch (blocks) that's worth a leap. */
    private static final double HEIGHT_REASON = 2.5;
    /** Flat gap (blocks) from which a path check decides whether a leap is needed. */
    private static final double GAP_REASON = 5.0;
    /** How long the player must be still (ticks) before she'll perch at all. */
    private static final int STILL_FOR_PERCH = 80;
    /** How far the player must wander from the perch before she leaves it. */
    private static final double LEAVE_PERCH = 5.0;
    private static final double ROUTE_LAND = 2.5;
    /**
     * Cell budget handed to TraversalSpots.ceilingRoute for each ceiling route search.
     */
    private static final int ROUTE_CELLS = 700;
    /** Highest drop (blocks) she will take down toward a target. */
    private static final double DROP_MAX = 5.5;
    /** Height band (blocks above her feet) of a spot she reaches by climbing a wall. */
    private static final double WALL_MIN = 1.6;
    private static final double WALL_MAX = 2.6;
    /** How far off the player's axis she still trusts a line walk (blocks). */
    private static final double LINE_FOLLOW = 4.0;
    /** Horizontal length of a vault (blocks). */
    private static final double VAULT_LENGTH = 3.0;
    /** Ticks since her last move before she considers a perch. */
    private static final int PERCH_REST = 300;

    private final CompanionEntity companion;
    private int think;
    /** The player's position last looked at — to tell "he stopped" from "he's moving". */
    @Nullable private Vec3 ownerLast;
    /**
     * Counts trackOwner calls, not ticks, during which the player stayed within 0.2 blocks of
     * ownerLast. Both canUse and tick feed it.
     */
    private int ownerStill;
    /** Where she took her perch; leaving is measured from here. */
    @Nullable private Vec3 perchAt;

    public CompanionTraversalGoal(CompanionEntity companion) {
        this.companion = companion;
        // While this goal runs, it holds movement, look and jump, so other goals needing those
        // flags wait.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    private Traversal traversal() {
        return this.companion.traversal();
    }

    @Override
    public boolean canUse() {
        // Returns before trackOwner and the think countdown, so neither advances while a move
        // plays out.
        if (this.traversal().active()) {
            return true; // a move is already running
        }
        LivingEntity owner = this.companion.getOwner();
        this.trackOwner(owner);
        if (--this.think > 0) {
            return false;
        }
        this.think = THINK_EVERY;
        if (!this.ready(owner)) {
            return false;
        }
        LivingEntity foe = this.companion.getTarget();
        if (foe != null && foe.isAlive() && foe.level() == this.companion.level()) {
            // With a foe, only move when ordinary walking can't reach it: drop onto it from above,
            // drop down toward it, or climb / crawl the ceiling to it.
            if (HarleyKit.busy(this.companion) || !this.needsLeapToOwner(foe)) {
                return false;
            }
            // A successful drop attack is launched by HarleyKit itself, so this goal still reports
            // false and does not start.
            if (foe.getY() < this.companion.getY() - HEIGHT_REASON && HarleyKit.isHer(this.companion)
                    && HarleyKit.unaware(this.companion, foe) && HarleyKit.dropAttack(this.companion, foe)) {
                return false;
            }
            // The target must be more than 2.5 blocks below her; planDrop then refuses drops over
            // DROP_MAX.
            if (foe.getY() < this.companion.getY() - HEIGHT_REASON && this.planDrop(foe)) {
                return true;
            }
            return this.planReach(foe) || this.planCeilingRoute(foe);
        }
        // The player is well below her: hang off the edge and drop down after him.
        if (this.needsLeapToOwner(owner) && owner.getY() < this.companion.getY() - HEIGHT_REASON
                && this.planDrop(owner)) {
            return true;
        }
        boolean needs = this.needsLeapToOwner(owner);
        if (needs && this.planReach(owner)) {
            return true;
        }
        // Ceiling routes toward the player are tried only when she has no target.
        if (needs && this.companion.getTarget() == null && this.planCeilingRoute(owner)) {
            return true;
        }
        // Sprinting toward him with a low obstacle ahead: vault it.
        if (this.companion.isSprinting() && this.companion.getTarget() == null && this.planVault(owner)) {
            return true;
        }
        // Otherwise, when he has been standing still a while and she hasn't moved lately, sometimes
        // take a perch near him.
        return this.ownerStill >= STILL_FOR_PERCH && this.traversal().sinceMove() > PERCH_REST
                && this.companion.getTarget() == null && this.companion.getRandom().nextInt(3) == 0
                && this.planPerch(owner);
    }

    @Override
    public boolean canContinueToUse() {
        return this.traversal().active();
    }

    /** Moves in motion are committed; a perch, a wall or a line walk may yield. */
    @Override
    public boolean isInterruptable() {
        // While a move is in motion, the goal selector cannot preempt it; a perch, wall or line
        // walk can be replaced by a higher priority goal.
        return !this.traversal().inMotion();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity owner = this.companion.getOwner();
        this.trackOwner(owner);
        // From a high vantage, look for prey to drop onto.
        if (this.companion.tickCount % 5 == 0 && HarleyKit.isHer(this.companion)
                && this.companion.getAttackPolicy() != AttackPolicy.PASSIVE
                && (this.traversal().perched() || this.traversal().onCeiling()
                    || this.traversal().hanging() || this.traversal().onWall())) {
            LivingEntity prey = HarleyKit.dropTarget(this.companion);
            if (prey != null && HarleyKit.dropAttack(this.companion, prey)) {
                this.companion.setTarget(prey);
                // Returning skips the perch and leave logic for this tick, since the drop attack
                // now owns her.
                return;
            }
        }
        if (owner != null) {
            this.companion.getLookControl().setLookAt(owner, 30.0F, 30.0F);
        }
        if (this.traversal().onCeiling()) {
            this.tickCeiling(owner);
            return;
        }
        if (this.traversal().onLine() && !this.traversal().perched()) {
            if (owner != null && this.companion.getCommandMode() == CommandMode.FOLLOW
                    && this.companion.tickCount % 10 == 0) {
                this.traversal().walkLine(owner.position()); // re-aim the line walk at him
            }
            // A line walk is not a perch, so any earlier perch anchor is dropped.
            this.perchAt = null;
            return;
        }
        if (!this.traversal().perched()) {
            return;
        }
        // Covers perches entered without planPerch setting the anchor; distances are then measured
        // from where she first sits.
        if (this.perchAt == null) {
            this.perchAt = this.companion.position();
        }
        // Perched on a line and he moved off: walk the line toward him if he's still close to its axis.
        if (owner != null && this.traversal().onLine()
                && this.companion.getCommandMode() == CommandMode.FOLLOW
                && owner.position().distanceTo(this.perchAt) > LEAVE_PERCH
                && this.lineOffset(owner) <= LINE_FOLLOW
                && this.traversal().walkLine(owner.position())) {
            this.perchAt = null;
            return;
        }
        boolean following = this.companion.getCommandMode() == CommandMode.FOLLOW;
        // Outside FOLLOW mode, the player's distance never makes her leave; only a lost owner,
        // another level or a target does.
        boolean leave = owner == null || owner.level() != this.companion.level()
                || this.companion.getTarget() != null
                || (following && owner.position().distanceTo(this.perchAt) > LEAVE_PERCH);
        if (leave) {
            this.perchAt = null;
            // Leap toward him if possible; otherwise just get down.
            if (owner == null || !this.planReach(owner)) {
                this.traversal().cancel();
            }
        }
    }

    @Override
    public void stop() {
        this.perchAt = null;
        // A perch is simply cancelled, but a ceiling has to be left by dropping.
        if (this.traversal().perched()) {
            this.traversal().cancel();
        } else if (this.traversal().onCeiling()) {
            this.traversal().dropFromCeiling();
        }
    }

    private void trackOwner(@Nullable LivingEntity owner) {
        if (owner == null) {
            this.ownerLast = null;
            this.ownerStill = 0;
            return;
        }
        Vec3 now = owner.position();
        // 0.04 is 0.2 blocks squared. The anchor moves only on reset, so slow creep still counts
        // as movement once it totals 0.2 blocks from the anchor.
        if (this.ownerLast != null && this.ownerLast.distanceToSqr(now) < 0.04) {
            this.ownerStill++;
        } else {
            this.ownerStill = 0;
            this.ownerLast = now;
        }
    }

    private boolean ready(@Nullable LivingEntity owner) {
        return owner != null && !owner.isSpectator() && owner.level() == this.companion.level()
                && this.traversal().enabled() && this.companion.isRecruited()
                && this.companion.getCommandMode() == CommandMode.FOLLOW
                && this.companion.onGround() && !this.companion.isInWater()
                && !this.companion.isPassenger() && !this.companion.isCasting()
                && !this.companion.isInteracting() && !this.companion.isFlying();
    }

    /**
     * Is there a physical reason she should leap to stand where the target stands? Only if ordinary
     * walking won't do: a meaningful height mismatch, or a gap or rise with no reachable path.
     */
    private boolean needsLeapToOwner(LivingEntity owner) {
        if (!owner.onGround()) {
            return false; // only toward a target standing on solid ground
        }
        double dy = owner.getY() - this.companion.getY();
        double flat = Math.hypot(owner.getX() - this.companion.getX(), owner.getZ() - this.companion.getZ());
        // Limits use the flat distance only. For example, a player 3 blocks up and 10 away
        // qualifies without any path check, but one 17 away never does.
        if (flat > 16.6) {
            return false; // too far to leap; ordinary following is all she can do
        }
        if (Math.abs(dy) >= HEIGHT_REASON && flat < 13.6) {
            return true;
        }
        // A smaller rise close by, or a wider gap: leap only if no path reaches him.
        if (dy >= WALL_MIN && flat < 6.0) {
            Path path = this.companion.getNavigation().createPath(owner, 1);
            return path == null || !path.canReach();
        }
        if (flat >= GAP_REASON) {
            Path path = this.companion.getNavigation().createPath(owner, 1);
            return path == null || !path.canReach();
        }
        return false;
    }

    /** Try a wall climb, a pounce or a ledge pounce to a standing spot near the target. */
    private boolean planReach(LivingEntity owner) {
        Level level = this.companion.level();
        BlockPos at = owner.blockPosition();
        List<TraversalSpots.Spot> spots = new ArrayList<>();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Keeps offsets with dx² + dz² ≤ 10, a rough disc of 36 columns around the target
                // that leaves out the target's own column.
                if (dx * dx + dz * dz > 10 || (dx == 0 && dz == 0)) {
                    continue;
                }
                // Each column is scanned from one block above the target's feet down to three
                // below.
                TraversalSpots.Spot s = TraversalSpots.standInColumn(level, this.companion,
                        at.getX() + dx, at.getZ() + dz, at.getY() + 1, at.getY() - 3);
                if (s != null && Math.abs(s.feet().y - owner.getY()) < 2.0) {
                    spots.add(s);
                }
            }
        }
        Vec3 me = this.companion.position();
        // Nearest candidates are tried first, and at most 16 are tried per plan.
        spots.sort(java.util.Comparator.comparingDouble(s -> s.feet().distanceToSqr(me)));
        int tries = 0;
        for (TraversalSpots.Spot s : spots) {
            if (++tries > 16) {
                break;
            }
            double dy = s.feet().y - me.y;
            if (this.planWall(s.feet())) {
                return true;
            }
            // Above 4.5 blocks, a direct pounce is not attempted; only grabbing the ledge under
            // the spot is.
            if (dy > HEIGHT_REASON + 2.0) {
                TraversalSpots.Ledge ledge = this.ledgeUnder(s.feet(), me);
                if (ledge != null && this.traversal().pounceToLedge(ledge)) {
                    return true;
                }
                continue;
            }
            if (this.traversal().pounce(s, Traversal.End.STAND)) {
                return true;
            }
            // a direct pounce failed: try grabbing the ledge under the spot instead
            if (dy >= 2.5) {
                TraversalSpots.Ledge ledge = this.ledgeUnder(s.feet(), me);
                if (ledge != null && this.traversal().pounceToLedge(ledge)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** With a ceiling overhead: climb onto it and crawl toward the target. */
    private boolean planCeilingRoute(LivingEntity owner) {
        // Twenty ticks must pass since the last move, so one move is not chained straight into a
        // ceiling climb.
        if (this.traversal().sinceMove() < 20) {
            return false; // just moved: no immediate follow-up
        }
        double under = this.traversal().ceilingOverhead();
        // NaN from ceilingOverhead means there is no ceiling to use.
        if (Double.isNaN(under)) {
            return false;
        }
        List<Vec3> route = this.routeTo(owner, this.companion.position(), under, this.traversal().ceilingOriginDrop());
        return route != null && this.traversal().toCeilingAndCrawl(route, true);
    }

    /**
     * A ceiling route to a cell near the target that lies over a safe, solid floor at about the
     * target's height. Null if no such cell is reachable.
     */
    @Nullable
    private List<Vec3> routeTo(LivingEntity owner, Vec3 start, double underside, double drop) {
        Level level = this.companion.level();
        return TraversalSpots.ceilingRoute(level, this.companion, start, underside, drop, cell -> {
            double dx = cell.getX() + 0.5 - owner.getX();
            double dz = cell.getZ() + 0.5 - owner.getZ();
            // Accepts only cells within 2.5 blocks horizontally of the target's position.
            if (dx * dx + dz * dz > 2.5 * 2.5) {
                return false;
            }
            TraversalSpots.Spot floor = TraversalSpots.standInColumn(level, this.companion,
                    cell.getX(), cell.getZ(), (int) Math.floor(underside) - 1, (int) Math.floor(underside) - 9);
            return floor != null && !floor.thin() && TraversalSpots.safe(level, floor.feet())
                    && Math.abs(floor.feet().y - owner.getY()) < 1.5;
        }, ROUTE_CELLS);
    }

    /** On the ceiling: re-plan the crawl toward the player (or a foe) every second. */
    private void tickCeiling(@Nullable LivingEntity owner) {
        // Re-planning waits while she is still rising onto the ceiling; the STAND_TO_CEILING pose
        // is skipped.
        if (this.companion.tickCount % 20 != 0 || !this.traversal().onCeiling() || owner == null
                || this.companion.getCommandMode() != CommandMode.FOLLOW
                || this.traversal().pose() == TraversalPose.STAND_TO_CEILING) {
            return; // not yet settled on the ceiling, or not time to re-plan
        }
        LivingEntity foe = this.companion.getTarget();
        LivingEntity goal = owner;
        if (foe != null && foe.isAlive()) {
            if (Math.hypot(foe.getX() - this.companion.getX(),
                    foe.getZ() - this.companion.getZ()) < 2.5) {
                this.traversal().dropFromCeiling(); // right above her foe: drop into the fight
                return;
            }
            goal = foe;
        }
        List<Vec3> route = this.routeTo(goal, this.companion.position(),
                this.traversal().ceilingUnderside(), this.traversal().ceilingOriginDrop());
        if (route != null) {
            this.traversal().crawlRoute(route, true);
        } else if (goal != owner) {
            // the foe can't be reached along the ceiling: come down and fight from the floor
            this.traversal().dropFromCeiling();
        }
    }

    /** Hang off the edge facing the target's side and drop, if the drop is no more than {@link #DROP_MAX}. */
    private boolean planDrop(LivingEntity owner) {
        double dy = this.companion.getY() - owner.getY();
        if (dy > DROP_MAX) {
            return false;
        }
        // Leave over the edge along the dominant horizontal axis toward the target.
        double dx = owner.getX() - this.companion.getX();
        double dz = owner.getZ() - this.companion.getZ();
        // When |dx| equals |dz|, the north/south axis wins.
        Direction out = Math.abs(dx) > Math.abs(dz)
            ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        return this.traversal().dropToHang(out, true);
    }

    /** Climb the wall next to her toward a spot {@link #WALL_MIN}–{@link #WALL_MAX} blocks above her. */
    private boolean planWall(Vec3 spot) {
        Vec3 me = this.companion.position();
        double dy = spot.y - me.y;
        if (dy < WALL_MIN || dy > WALL_MAX) {
            return false;
        }
        double dx = spot.x - me.x;
        double dz = spot.z - me.z;
        Direction toward = Math.abs(dx) > Math.abs(dz)
            ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        // The block probed is half a block above her feet, one step toward the spot. toWall gets
        // the face turned back toward her.
        BlockPos wall = BlockPos.containing(me.x, me.y + 0.5, me.z).relative(toward);
        if (this.companion.level().getBlockState(wall).getCollisionShape(this.companion.level(), wall).isEmpty()) {
            return false; // no wall there to climb
        }
        return this.traversal().toWall(wall, toward.getOpposite(), true);
    }

    /** How far off one of the axes through her the player is, in blocks. */
    private double lineOffset(LivingEntity owner) {
        // For example, a player 6 blocks east and 1 north gives an offset of 1.
        return Math.min(Math.abs(owner.getX() - this.companion.getX()),
            Math.abs(owner.getZ() - this.companion.getZ()));
    }

    /** A low obstacle (0.5–1.3 blocks) right ahead on the way to the player: vault it if the landing is good. */
    private boolean planVault(LivingEntity owner) {
        if (!this.companion.onGround()) {
            return false;
        }
        Vec3 me = this.companion.position();
        Vec3 dir = new Vec3(owner.getX() - me.x, 0, owner.getZ() - me.z);
        // 16 is 4 blocks squared, so vaults only start when the player is more than 4 blocks away.
        if (dir.lengthSqr() < 16.0) {
            return false; // he's close by; plain pathing handles it
        }
        dir = dir.normalize();
        Level level = this.companion.level();
        // Probes 0.9 blocks ahead, just above her feet, so the block she stands on is not picked
        // up.
        BlockPos ahead = BlockPos.containing(me.x + dir.x * 0.9, me.y + 0.01, me.z + dir.z * 0.9);
        BlockState state = level.getBlockState(ahead);
        VoxelShape shape = state.getCollisionShape(level, ahead, CollisionContext.of(this.companion));
        if (shape.isEmpty()) {
            return false; // nothing in the way
        }
        // The rise is measured to the shape's top, not the block's. A slab gives 0.5 and
        // qualifies; a fence reaches 1.5 and is rejected.
        double top = ahead.getY() + shape.max(Direction.Axis.Y);
        double rise = top - me.y;
        if (rise < 0.5 || rise > 1.3) {
            return false; // too low to bother, or too high to vault
        }
        {
            Vec3 land = me.add(dir.scale(VAULT_LENGTH));
            // The landing is 3 blocks past her start. Its column is scanned from one block above
            // her feet down to two below, and the spot must be solid, not thin, and within a block
            // of her height.
            TraversalSpots.Spot spot = TraversalSpots.standInColumn(level, this.companion,
                    (int) Math.floor(land.x), (int) Math.floor(land.z),
                    (int) Math.floor(me.y) + 1, (int) Math.floor(me.y) - 2);
            if (spot == null || spot.thin() || Math.abs(spot.feet().y - me.y) > 1.0) {
                return false; // no good landing past it
            }
            Vec3 landing = new Vec3(land.x, spot.feet().y, land.z);
            return this.traversal().vault(landing, top);
        }
    }

    /**
     * The ledge of the block under a spot to pounce to: tries the faces toward her side, nearer axis
     * first, and takes one that is climbable or has a climbable ledge nearby.
     */
    @Nullable
    private TraversalSpots.Ledge ledgeUnder(Vec3 feet, Vec3 me) {
        // Sinking 0.01 below the feet selects the block the spot stands on rather than the air
        // above it.
        BlockPos top = BlockPos.containing(feet.x, feet.y - 0.01, feet.z);
        double dx = me.x - (top.getX() + 0.5);
        double dz = me.z - (top.getZ() + 0.5);
        // Faces point toward her side of the block. The axis on which she is farther off is tried
        // first.
        Direction ew = dx > 0 ? Direction.EAST : Direction.WEST;
        Direction ns = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        for (Direction face : Math.abs(dx) > Math.abs(dz) ? new Direction[] { ew, ns } : new Direction[] { ns, ew }) {
            TraversalSpots.Ledge lip = TraversalSpots.lip(this.companion.level(), this.companion, top, face);
            if (lip != null && (lip.climbable()
                || TraversalSpots.nearestClimbable(this.companion.level(), this.companion, lip, 6) != 0)) {
                return lip;
            }
        }
        return null;
    }

    /** Look for somewhere to sit near the player and take it. */
    private boolean planPerch(LivingEntity owner) {
        Level level = this.companion.level();
        BlockPos me = this.companion.blockPosition();
        List<TraversalSpots.Spot> perches = new ArrayList<>();
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                // Each column is scanned from 4 above down to 1 below, so the first match, which
                // the break keeps, is the highest one.
                for (int dy = 4; dy >= -1; dy--) {
                    BlockPos p = me.offset(dx, dy, dz);
                    TraversalSpots.Spot s = TraversalSpots.standOn(level, this.companion, p);
                    if (s == null || !s.thin() || s.feet().y < this.companion.getY() + 1.0) {
                        continue; // not a thin perch at least a block above her
                    }
                    // Must lie within 4 blocks of the player, one inside LEAVE_PERCH, so she does
                    // not leave the moment she lands.
                    if (s.feet().distanceTo(owner.position()) > LEAVE_PERCH - 1.0) {
                        continue; // too far from the player
                    }
                    perches.add(s);
                    break; // one perch candidate per column is enough
                }
            }
        }
        Vec3 here = this.companion.position();
        // Prefer the highest perch, then the nearest.
        perches.sort(java.util.Comparator.<TraversalSpots.Spot>comparingDouble(s -> -s.feet().y)
            .thenComparingDouble(s -> s.feet().distanceToSqr(here)));
        int tries = 0;
        for (TraversalSpots.Spot s : perches) {
            if (++tries > 10) {
                break;
            }
            if (this.traversal().pounce(s, Traversal.End.PERCH)) {
                // The anchor is the perch itself, so leaving is measured from where she sits.
                this.perchAt = s.feet();
                return true;
            }
        }
        return false;
    }

}
