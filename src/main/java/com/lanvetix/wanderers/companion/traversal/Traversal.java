package com.lanvetix.wanderers.companion.traversal;

import com.lanvetix.wanderers.companion.ClipSounds;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionSounds;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the companion's acrobatic maneuvers as a server-side pose machine. Only one pose runs at
 * a time, and tick() advances it. Every transition goes through set(), which resets poseTicks and
 * sends the pose on.
 */
public final class Traversal {

    /** Pounce reach: 2-13.6 blocks horizontal, up to 12 blocks up, 10.5 down. */
    public static final double FORWARD_MIN = 2.0;
    public static final double FORWARD_MAX = 13.6;
    public static final double UP_MAX = 12.0;
    public static final double DOWN_MAX = 10.5;
    /** Ceiling crawl band: how far above her feet the underside may be. */
    public static final double CEILING_MIN = 2.2;
    public static final double CEILING_MAX = 4.6;
    public static final double DIRECT_UP_MAX = 4.5;

    static final int START_TICKS = 5, LAND_TICKS = 7, LAND_HIGH_TICKS = 12, LAND_LEDGE_TICKS = 8, HANG_TICKS = 8,
            CLIMB_TICKS = 22;
    /** Air speed: flight ticks = travel distance / this, clamped. */
    static final double AIR_SPEED = 0.55;
    /** Mid-air check: deviation beyond this from the ideal arc means she was knocked off course. */
    static final double DEVIATION = 0.9;
    /** Grace window after any traversal ends—fall damage can't land mid-maneuver chains. */
    static final int GRACE_TICKS = 30;
    static final int SHIMMY_REACH = 6;
    static final double SHIMMY_SPEED = 0.12;
    static final int VAULT_RECOVER = 3;
    static final float CEILING_TURN = 12.0F;
    public static final int EVADE_CHARGES = 3, EVADE_RECHARGE = 60;

    /** The clip set for her current profile. */
    private TraversalClips clips() {
        // The clip set is looked up again on every call, so a profile change affects the next
        // tick.
        return TraversalClips.of(self.getProfileId());
    }

    /** Liftoff tick from the clip's keyframe event. */
    private int startTicks() {
        return clips().event("pounce_start", "leave_ground", START_TICKS);
    }

    private int landTicks(TraversalPose p) {
        // Without a "can_exit" event, the landing clip's exit falls back to a fixed tick count per
        // landing kind.
        int fallback = p == TraversalPose.POUNCE_LAND ? LAND_TICKS
                : p == TraversalPose.POUNCE_LAND_HIGH ? LAND_HIGH_TICKS : LAND_LEDGE_TICKS;
        return clips().event(p.clip(), "can_exit", fallback);
    }

    /** Profiles with traversal on by default; others need {@link #force(boolean)}. */
    private static final Set<String> ACROBATS = Set.of("harley_quinn");

    /**
     * How a pounce finishes once she arrives.
     */
    public enum End {
        /** Land standing on flat ground (or a thin lip). */
        STAND,
        /** Stay on the landing spot in PERCH_IDLE (or BALANCE_IDLE on a thin spot). */
        PERCH,
        /** Grab the ledge face and hang. */
        HANG
    }

    private final CompanionEntity self;
    private boolean forced;
    private TraversalPose pose = TraversalPose.NONE;
    private int poseTicks;
    private Vec3 from = Vec3.ZERO, to = Vec3.ZERO;
    private int airTicks;
    private End end = End.STAND;
    @Nullable private TraversalSpots.Ledge ledge;
    private boolean thinLanding;
    /**
     * The height her feet actually rest at. Below to.y means she sits sunk into a thin spot.
     */
    private double restY;
    private int grace;
    /** Ticks since traversal last moved her. */
    private int sinceMove = 1000;
    // climb-step state
    @Nullable private TraversalSpots.Ledge shimmyGoal;
    private boolean holdHang; // stay in the hang instead of climbing
    // balance-line state
    @Nullable private Vec3 lineGoal;
    // vault state (clips without their own vault get a synthesized arc over this top)
    private double vaultTop;
    // ceiling state
    private double ceilingY; // the underside she's crawling
    @Nullable private Vec3 crawlGoal;
    /** Queued crawl corners, taken waypoint by waypoint. */
    private final ArrayDeque<Vec3> crawlRoute = new ArrayDeque<>();
    private boolean dropAtRouteEnd; // fall once the queued route is done
    // wall state
    @Nullable private Direction wallFace;
    @Nullable private Vec3 wallGoal;
    private boolean wallThenTop;   // climb onto the top once she reaches the wall
    private boolean dropAfterHang; // attach-then-drop transitions end by dropping, not by climbing
    /** Evasive roll charges and their recharge timer. */
    private int evadeCharges = EVADE_CHARGES;
    /**
     * Ticks until the next charge returns. 0 means no recharge is running.
     */
    private int evadeRecharge;
    /**
     * The roll keeps the yaw it started with every tick, whatever turning happens elsewhere.
     */
    private float evadeYaw;
    @Nullable private LivingEntity evadeCounter; // attack-back dodge: who to strike at the roll's lunge

    public Traversal(CompanionEntity self) {
        this.self = self;
    }

    /** True when forced on or when her profile is on the acrobat roster. */
    public boolean enabled() {
        // Forcing only adds to the roster. A roster profile stays enabled even when forced off.
        return forced || ACROBATS.contains(path(self.getProfileId()));
    }

    /** A profile id may be namespaced (namespace:path); the acrobat roster holds bare paths. */
    private static String path(String id) {
        int colon = id.indexOf(':');
        // "a:b" gives "b". An id without a colon is used whole.
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /**
     * Force traversal on or off; switching it off for a profile outside the roster cancels any
     * running maneuver.
     */
    public void force(boolean enabled) {
        this.forced = enabled;
        // Profiles on the roster keep running their maneuver when forcing is switched off.
        if (!enabled && !ACROBATS.contains(path(self.getProfileId()))) cancel();
    }

    public TraversalPose pose() {
        return pose;
    }

    public int poseTicks() {
        return poseTicks;
    }

    public boolean inMotion() {
        // Settled perches count as active but not in motion, so a new pounce may start from them.
        return pose != TraversalPose.NONE && pose != TraversalPose.PERCH_IDLE && pose != TraversalPose.BALANCE_IDLE;
    }

    public boolean hanging() {
        return pose == TraversalPose.HANG || pose == TraversalPose.HANG_SHIMMY_LEFT
                || pose == TraversalPose.HANG_SHIMMY_RIGHT;
    }

    public boolean onLine() {
        return pose == TraversalPose.BALANCE_IDLE || pose == TraversalPose.BALANCE_WALK
                || pose == TraversalPose.BALANCE_RUN;
    }

    public boolean perched() {
        return pose == TraversalPose.PERCH_IDLE || pose == TraversalPose.BALANCE_IDLE;
    }

    /** Anything the brain must not trust (pathing, physics, AI) while true. */
    public boolean active() {
        return pose != TraversalPose.NONE;
    }

    /** Also true during post-maneuver grace (fall-damage shield). */
    public boolean protectsFromFall() {
        return active() || grace > 0;
    }

    /** Ticks since traversal last moved her. */
    public int sinceMove() {
        return sinceMove;
    }

    // ---------------- planning ----------------

    /**
     * Can she pounce from here to this feet position? Pure query: range band, the landing must be
     * safe, and the arc must not pass through walls.
     */
    public boolean canPounce(Vec3 target, End end) {
        Vec3 origin = launchPoint();
        double horiz = Math.hypot(target.x - origin.x, target.z - origin.z);
        double rise = target.y - origin.y;
        if (rise > UP_MAX || -rise > DOWN_MAX) return false;
        // steep jumps may be shorter than FORWARD_MIN
        boolean vertical = Math.abs(rise) >= (end == End.HANG ? 1.2 : 2.5);
        if (horiz > FORWARD_MAX || (!vertical && horiz < FORWARD_MIN)) return false;
        if (!TraversalSpots.safe(self.level(), target)) return false;
        return TraversalSpots.arcClear(self.level(), self, origin, target, end == End.HANG ? 0.18 : 0.04,
                end == End.HANG);
    }

    /** Pounce onto a stand/perch spot. Returns false (pose untouched) when infeasible. */
    public boolean pounce(TraversalSpots.Spot spot, End end) {
        // A failed feasibility check leaves every field unchanged.
        if (inMotion() || !canPounce(spot.feet(), end)) return false;
        begin(spot.feet(), end, spot.thin(), null);
        // This must come after begin(), which resets restY to the target height.
        restY = spot.rest();
        return true;
    }

    /** Where a pounce starts: her position, raised to the perch height when she sits sunk on a perch. */
    private Vec3 launchPoint() {
        Vec3 now = self.position();
        // When perched and sunk into a thin spot, the pounce is measured from the nominal perch
        // height, not from where her feet actually sit. POUNCE_START then lifts her up to that
        // height.
        return perched() && now.y < to.y - 0.01 ? new Vec3(now.x, to.y, now.z) : now;
    }

    /** She sits below the nominal landing height (settled into a thin spot). */
    private boolean sunk() {
        return self.getY() < to.y - 0.01;
    }

    /** Pounce so her hands catch the ledge. {@code hold} = she stays on the wall until you call. */
    public boolean pounceToLedge(TraversalSpots.Ledge ledge, boolean hold) {
        if (inMotion() || !canPounce(ledge.hangFeet(), End.HANG)) return false;
        begin(ledge.hangFeet(), End.HANG, false, ledge);
        // This must come after begin(), which always clears holdHang.
        this.holdHang = hold;
        return true;
    }

    public boolean pounceToLedge(TraversalSpots.Ledge ledge) {
        return pounceToLedge(ledge, false);
    }

    /** Her right-hand direction along a wall while facing into it. */
    private static Direction rightAlong(Direction wallFace) {
        return wallFace.getOpposite().getClockWise();
    }

    /**
     * Slide along a hang ledge by up to {@code blocks} columns; {@code +blocks} moves to her right
     * while facing the wall. The slide stops at the last column that still has a lip at the same
     * height. {@code thenClimb} lets the hang climb on arrival instead of holding.
     */
    public boolean shimmy(int blocks, boolean thenClimb) {
        if (!hanging() || ledge == null || blocks == 0) return false;
        Direction right = rightAlong(ledge.face());
        int sign = Integer.signum(blocks);
        TraversalSpots.Ledge destination = null;
        for (int k = 1; k <= Math.abs(blocks); k++) {
            TraversalSpots.Ledge next = TraversalSpots.lip(self.level(), self, ledge.block().relative(right, k * sign),
                    ledge.face());
            // Each column must offer a lip within 0.01 of the current hang height. The first gap
            // or step ends the search, and the shimmy goes only as far as the last matching
            // column.
            if (next == null || Math.abs(next.hangFeet().y - ledge.hangFeet().y) > 0.01) break; // track break / fall off
            destination = next;
        }
        if (destination == null) return false;
        shimmyGoal = destination;
        // When the shimmy is a detour to a climb spot, clearing holdHang lets the HANG timer climb
        // up on arrival.
        holdHang = !thenClimb; // no climb? Settle as a hang
        set(sign > 0 ? TraversalPose.HANG_SHIMMY_RIGHT : TraversalPose.HANG_SHIMMY_LEFT);
        return true;
    }

    /** Nearest climbable grab spot within {@code reach} columns of the hang, or 0 when none. */
    private int nearestClimbable(int reach) {
        if (ledge == null) return 0;
        return TraversalSpots.nearestClimbable(self.level(), self, ledge, reach);
    }

    // ---------------- ceiling maneuvers ----------------

    public boolean onCeiling() {
        return pose == TraversalPose.STAND_TO_CEILING || pose == TraversalPose.CEILING_IDLE
                || pose == TraversalPose.CEILING_WALK || pose == TraversalPose.CEILING_RUN;
    }

    /** How far below the underside her feet sit while on the ceiling. */
    private double ceilingDrop() {
        return clips().ceilingBelow(0.85);
    }

    /**
     * The underside she would crawl RIGHT NOW, or NaN: within the ceiling band above her and able
     * to hold her.
     */
    public double ceilingOverhead() {
        double u = TraversalSpots.ceilingAbove(self.level(), self, self.getX(), self.getY(), self.getZ(),
                CEILING_MAX);
        // An underside closer than CEILING_MIN above her feet is too low to climb onto.
        if (Double.isNaN(u) || u - self.getY() < CEILING_MIN) return Double.NaN;
        Vec3 stand = new Vec3(self.getX(), u - ceilingDrop(), self.getZ());
        return TraversalSpots.ceilingHolds(self.level(), self, stand, u) ? u : Double.NaN;
    }

    /** Rise from the ground onto the ceiling overhead; false when there is none she can hold. */
    public boolean toCeiling() {
        // Ceiling rises start only from the ground with no maneuver active.
        if (active() || !self.onGround()) return false;
        double u = ceilingOverhead();
        if (Double.isNaN(u)) return false;
        from = self.position();
        to = new Vec3(from.x, u - ceilingDrop(), from.z);
        ceilingY = u;
        crawlGoal = null;
        self.getNavigation().stop();
        set(TraversalPose.STAND_TO_CEILING);
        return true;
    }

    /** Crawl to a position along the ceiling (surface verified per tick). */
    public boolean crawlTo(Vec3 spot) {
        // During the rise the goal is kept for later. Any other non-ceiling pose refuses.
        if (!onCeiling() || pose == TraversalPose.STAND_TO_CEILING) {
            if (pose == TraversalPose.STAND_TO_CEILING) {
                crawlGoal = spot;
                return true;
            }
            return false;
        }
        crawlGoal = spot;
        return true;
    }

    /** The underside of the last ceiling she climbed onto. */
    public double ceilingUnderside() {
        return ceilingY;
    }

    /** The drop from the underside to her feet (what toCeiling subtracts from the underside). */
    public double ceilingOriginDrop() {
        return ceilingDrop();
    }

    /**
     * Queue a multi-waypoint crawl route, taken corner by corner. Never drops mid-route;
     * {@code dropAtEnd} falls from the last corner.
     */
    public boolean crawlRoute(List<Vec3> waypoints, boolean dropAtEnd) {
        if (!onCeiling() || waypoints.isEmpty()) return false;
        crawlRoute.clear();
        crawlRoute.addAll(waypoints);
        // While still rising, no goal is taken yet. tickCeiling pulls the first corner off the
        // queue once she is on the underside.
        crawlGoal = pose == TraversalPose.STAND_TO_CEILING ? null : crawlRoute.poll();
        dropAtRouteEnd = dropAtEnd;
        return true;
    }

    /**
     * Rise onto the ceiling and queue the whole waypoint route in one call; the crawl starts once
     * she reaches the ceiling.
     */
    public boolean toCeilingAndCrawl(List<Vec3> waypoints, boolean dropAtEnd) {
        if (!toCeiling()) return false;
        crawlRoute.clear();
        crawlRoute.addAll(waypoints);
        dropAtRouteEnd = dropAtEnd;
        return true;
    }

    /** Free-fall release, then the ordinary POUNCE_LAND settle on arrival. */
    public boolean dropFromCeiling() {
        if (!onCeiling() || pose == TraversalPose.STAND_TO_CEILING) return false;
        crawlGoal = null;
        crawlRoute.clear();
        set(TraversalPose.CEILING_TO_FALL);
        return true;
    }

    // ---------------- wall maneuvers ----------------

    public boolean onWall() {
        return pose == TraversalPose.STAND_TO_WALL || pose == TraversalPose.WALL_CLING
                || pose == TraversalPose.WALL_MOVE_LEFT || pose == TraversalPose.WALL_MOVE_RIGHT
                || pose == TraversalPose.WALL_CLIMB_ONTO_TOP;
    }

    /** Body-to-wall offset while clinging. */
    private double wallOff() {
        return clips().wallOff(0.32);
    }

    /**
     * Move onto this wall face and cling to it. {@code thenTop} continues with the climb onto the
     * top when there is a standing spot there.
     */
    public boolean toWall(BlockPos wallBlock, Direction face, boolean thenTop) {
        if (active() || !self.onGround()) return false;
        double off = wallOff();
        Vec3 me = self.position();
        double dy = clips().total("stand_to_wall", "up", 1.0);
        Vec3 cling = new Vec3(
                face.getAxis() == Direction.Axis.X ? wallBlock.getX() + 0.5 + face.getStepX() * (0.5 + off)
                        : me.x, me.y + dy,
                face.getAxis() == Direction.Axis.Z ? wallBlock.getZ() + 0.5 + face.getStepZ() * (0.5 + off)
                        : me.z);
        // Climbing onto a low top checks only the foot-height brace point. The hand point 1.4 up
        // would sit above the top, where there is no block to press against.
        boolean climbing = thenTop && lowTop(cling, face) != null;
        if ((climbing ? wallBehind(cling, face, false) : wallBehind(cling, face, true))
                && TraversalSpots.fits(self.level(), self, cling)) {
            from = me;
            to = cling;
            wallFace = face;
            wallGoal = null;
            wallThenTop = thenTop;
            self.getNavigation().stop();
            faceInto(face);
            set(TraversalPose.STAND_TO_WALL);
            return true;
        }
        return false;
    }

    /**
     * Is there solid wall behind this point? Checks 0.3 above it, and also 1.4 above it when
     * {@code hands} is set.
     */
    private boolean wallBehind(Vec3 at, Direction face) {
        return wallBehind(at, face, true);
    }

    private boolean wallBehind(Vec3 at, Direction face, boolean hands) {
        double out = wallOff() + 0.1;
        for (double y : (hands ? new double[] { 0.3, 1.4 } : new double[] { 0.3 })) {
            BlockPos p = BlockPos.containing(
                    at.x - face.getStepX() * out, at.y + y, at.z - face.getStepZ() * out);
            // A cell with an empty collision shape gives nothing to brace against, so one open
            // cell fails the whole check.
            if (self.level().getBlockState(p).getCollisionShape(self.level(), p).isEmpty()) return false;
        }
        return true;
    }

    /** Where a wall climb tops out; null when there is no solid standing spot at the clip's height. */
    @Nullable
    private TraversalSpots.Spot wallTop() {
        return wallFace == null ? null : lowTop(to, wallFace);
    }

    /**
     * The standing spot on top of the wall reached by the climb clip from {@code support}; null
     * when it is missing, thin, or not at the clip's height.
     */
    @Nullable
    private TraversalSpots.Spot lowTop(Vec3 support, Direction face) {
        double dy = clips().total("wall_climb_onto_top", "up", 1.2);
        BlockPos col = BlockPos.containing(
                support.x - face.getStepX() * (wallOff() + 0.5),
                support.y, support.z - face.getStepZ() * (wallOff() + 0.5));
        // This searches the top column in a band from 0.6 above to 0.9 below the height the climb
        // clip reaches. The column is offset past the wall face by the cling offset plus half a
        // block.
        TraversalSpots.Spot top = TraversalSpots.standInColumn(self.level(), self, col.getX(), col.getZ(),
                (int) Math.floor(support.y + dy + 0.6), (int) Math.floor(support.y + dy - 0.9));
        // A top is accepted only if it is not thin and within 0.7 of the clip's height, so the
        // clip's motion ends on it.
        return top != null && !top.thin() && Math.abs(top.feet().y - (support.y + dy)) < 0.7 ? top : null;
    }

    /** Move along the wall: blocks > 0 to her right while facing the wall, < 0 to her left. */
    public boolean wallMove(double blocks) {
        if (!(pose == TraversalPose.WALL_CLING || pose == TraversalPose.WALL_MOVE_LEFT
                || pose == TraversalPose.WALL_MOVE_RIGHT) || wallFace == null) return false;
        Direction right = wallFace.getOpposite().getClockWise();
        // The target is measured from her current cling point along the wall, with her height
        // unchanged.
        wallGoal = to.add(right.getStepX() * blocks, 0, right.getStepZ() * blocks);
        set(blocks > 0 ? TraversalPose.WALL_MOVE_RIGHT : TraversalPose.WALL_MOVE_LEFT);
        return true;
    }

    /** Climb onto the top; fails when there is no spot to stand on up there. */
    public boolean wallClimb() {
        if (pose != TraversalPose.WALL_CLING || wallTop() == null) return false;
        startWallClimb();
        return true;
    }

    private void startWallClimb() {
        TraversalSpots.Spot top = wallTop();
        // If the top has gone, she stays clinging instead of climbing.
        if (top == null) {
            set(TraversalPose.WALL_CLING);
            return;
        }
        // The climb starts from the cling point, not her live position.
        from = to;
        to = top.feet();
        set(TraversalPose.WALL_CLIMB_ONTO_TOP);
    }

    /**
     * Drop over an edge and grab it with the hands. {@code andLetGo} drops after the grip settles
     * instead of holding the hang.
     */
    public boolean dropToHang(Direction face, boolean andLetGo) {
        if (active() || !self.onGround()) return false;
        BlockPos block = BlockPos.containing(
                self.getX(), self.getY() - 0.2, self.getZ());
        TraversalSpots.Ledge lip = TraversalSpots.lip(self.level(), self, block, face);
        if (lip == null) {
            // Standing one block back from the edge: try the adjacent cell once.
            block = block.relative(face);
            lip = TraversalSpots.lip(self.level(), self, block, face);
        }
        if (lip == null) return false;
        // Grab distance is the clip's forward travel less the grip-ahead reach. With the default
        // values that is 1.14 - 0.32 = 0.82, which puts her 0.32 behind the block center, on the
        // side away from the face.
        double grab = Math.abs(clips().total("drop_to_hang", "forward", -1.14)) - wallOffHang();
        Vec3 standAt = new Vec3(
                face.getAxis() == Direction.Axis.X ? block.getX() + 0.5 + face.getStepX() * (0.5 - grab)
                        : self.getX(), lip.top().y,
                face.getAxis() == Direction.Axis.Z ? block.getZ() + 0.5 + face.getStepZ() * (0.5 - grab)
                        : self.getZ());
        // Zero travel is a valid off-lip drop; only refuse when the edge is genuinely out of reach.
        if (standAt.distanceTo(self.position()) > 1.6) return false;
        if (!TraversalSpots.fits(self.level(), self, standAt)) return false;
        // Hang in line with where she stands along the edge
        TraversalSpots.Ledge grip = new TraversalSpots.Ledge(
                new Vec3(
                        face.getAxis() == Direction.Axis.X ? lip.hangFeet().x : standAt.x,
                        lip.hangFeet().y,
                        face.getAxis() == Direction.Axis.Z ? lip.hangFeet().z : standAt.z),
                lip.top(), face, block.immutable(), lip.climbable());
        from = standAt;
        to = grip.hangFeet();
        ledge = grip;
        dropAfterHang = andLetGo;
        holdHang = !andLetGo;
        self.getNavigation().stop();
        // She is snapped onto the start point so the clip's up/forward traces begin from a known
        // spot.
        self.setPos(standAt.x, standAt.y, standAt.z);
        faceInto(face);
        set(TraversalPose.DROP_TO_HANG);
        return true;
    }

    private double wallOffHang() {
        // The drop's grab lands ahead of her hips by the "grip ahead" marker
        return clips().gripAhead(0.32);
    }

    /** Yaw her body INTO the surface (toward it). */
    private void faceInto(Direction face) {
        float yaw = face.getOpposite().toYRot();
        self.setYRot(yaw);
        self.yBodyRot = yaw;
        self.yHeadRot = yaw;
    }

    // ---------------- evasive rolls ----------------

    /** Recharge window, shortened by her "evade_recharge" trait (at least 20 ticks). */
    private int evadeRechargeTicks() {
        // Example: with no trait the window is 60 ticks. A trait of 30 gives 30, and a trait of 50
        // would give 10 but is held at 20.
        return Math.max(20, EVADE_RECHARGE - (int) self.traitValue("evade_recharge"));
    }

    public int evadeCharges() {
        return evadeCharges;
    }

    /** Needs a charge; riding or swimming counts out. From rest she must be grounded. */
    public boolean canEvade() {
        if (evadeCharges <= 0 || self.isPassenger() || self.isInWater()) return false;
        if (pose == TraversalPose.NONE) return self.onGround();
        // A running roll can chain into another once its clip allows it—never other maneuvers.
        if (pose.evade()) return poseTicks >= clips().event(pose.clip(), "can_attack",
                clips().ticks(pose.clip(), 20));
        return false;
    }

    /** One evade point at {@code tick}: the direction's forward/right/up root offsets, yaw frame. */
    private Vec3 evadePoint(TraversalPose p, Vec3 origin, float yaw, int tick) {
        String c = p.clip();
        double forward = clips().root(c, "forward", tick);
        double right = clips().root(c, "right", tick);
        double up = clips().root(c, "up", tick);
        if (Double.isNaN(forward)) return origin;
        // Body-frame offsets rotated by the roll's yaw
        double rad = Math.toRadians(yaw);
        // In Minecraft's yaw frame, yaw 0 faces +Z. So forward at yaw 0 is (0, +Z), and her
        // right-hand side is -X.
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        double rx = -Math.cos(rad), rz = -Math.sin(rad);
        return new Vec3(origin.x + fx * forward + rx * right, origin.y + up,
                origin.z + fz * forward + rz * right);
    }

    /** Walk the authored track before committing: every cell must have room and every stop must be safe. */
    public boolean evadePathClear(TraversalPose pose, float yaw) {
        if (!clips().has(pose.clip())) return false;
        int total = clips().ticks(pose.clip(), 20);
        Vec3 origin = self.position();
        // The track is sampled every second tick, lifted 0.05 off the ground so the floor itself
        // does not count as a collision.
        for (int tick = 2; tick <= total; tick += 2) {
            Vec3 point = evadePoint(pose, origin, yaw, tick);
            if (!TraversalSpots.fits(self.level(), self, point.add(0, 0.05, 0))) return false;
        }
        Vec3 landing = evadePoint(pose, origin, yaw, total);
        BlockPos feet = BlockPos.containing(
                landing.x, landing.y, landing.z);
        // The landing must have a standing spot in the column from the end cell down to two blocks
        // below it. It must also be safe and within 1.2 of the authored end height.
        TraversalSpots.Spot spot = TraversalSpots.standInColumn(self.level(), self,
                feet.getX(), feet.getZ(), feet.getY(), feet.getY() - 2);
        return spot != null && TraversalSpots.safe(self.level(), spot.feet())
                && Math.abs(spot.feet().y - landing.y) < 1.2;
    }

    /**
     * Roll in {@code pose}'s direction ({@code yaw}). Consumes a charge and grants dodge
     * invulnerability frames; the attack-back dodge strikes {@code targetForCounter} at its lunge.
     */
    public boolean startEvade(TraversalPose pose, float yaw, @Nullable LivingEntity targetForCounter) {
        if (!pose.evade() || !canEvade()) return false;
        // A roll chained out of a running maneuver turns gravity back on before the roll takes
        // over movement.
        if (pose == TraversalPose.NONE || this.pose != TraversalPose.NONE) self.setNoGravity(false);
        from = self.position();
        evadeYaw = yaw;
        evadeCounter = targetForCounter;
        evadeCharges--;
        // The recharge timer starts only when it is idle. Spending several charges does not
        // restart a timer that is already counting.
        if (evadeRecharge <= 0) evadeRecharge = evadeRechargeTicks();
        self.getNavigation().stop();
        self.setYRot(yaw);
        self.yBodyRot = yaw;
        self.yHeadRot = yaw;
        set(pose);
        // Invulnerable until the clip's iframes_end; the attack-back dodge through its lunge
        int iframes = clips().event(pose.clip(), "iframes_end",
                pose == TraversalPose.DODGE_ATTACK_BACK
                        ? clips().event(pose.clip(), "meeting_point", START_TICKS) + 2
                        : clips().event(pose.clip(), "land", clips().ticks(pose.clip(), 16)));
        // The iframe window uses the clip's iframes_end when present. Otherwise it lasts to
        // meeting_point + 2 for the attack-back dodge, and to the land event (or clip length) for
        // other rolls.
        self.grantDodgeIframes(iframes);
        return true;
    }

    private void tickEvade() {
        String clip = pose.clip();
        int total = clips().ticks(clip, 20);
        int canMove = clips().event(clip, "can_move", total);
        self.setYRot(evadeYaw);
        self.yBodyRot = evadeYaw;
        self.yHeadRot = evadeYaw;
        // Attack-back dodge: strike at the roll's lunge timing, not on button press
        if (pose == TraversalPose.DODGE_ATTACK_BACK && poseTicks == clips().event(
                clip, "meeting_point", START_TICKS) + 1 && evadeCounter != null
                && evadeCounter.isAlive() && evadeCounter.distanceTo(self) < 3.5f
                && self.level() instanceof ServerLevel sl) {
            // The tick check is an equality, so the strike happens at most once per roll. It needs
            // the target alive and within 3.5 blocks.
            self.doHurtTarget(evadeCounter);
        }
        // The roll hands control back at can_move or at the clip's end, whichever comes first. The
        // post-maneuver grace applies from then.
        if (poseTicks >= Math.min(canMove, total)) {
            self.setNoGravity(false);
            set(TraversalPose.NONE);
            grace = GRACE_TICKS;
            sinceMove = 0;
            return;
        }
        // Follow the origin-relative root curve by velocity instead of pinning
        self.setNoGravity(true);
        // Velocity aims at next tick's track point rather than teleporting, so collisions still
        // stop her.
        steer(evadePoint(pose, from, evadeYaw, poseTicks + 1));
    }

    // ---------------- ledge ops ----------------

    /** Drop off the edge you're hanging on (fall damage is protected by grace). */
    public void letGo() {
        if (hanging()) cancel();
    }

    /** Climb up from the hang now, if the ledge is climbable. */
    public boolean climbNow() {
        if (pose == TraversalPose.HANG && ledge != null && ledge.climbable()) {
            holdHang = false;
            set(TraversalPose.HANG_CLIMB_UP);
            return true;
        }
        return false;
    }

    // ---------------- balance line ----------------

    /** Walk (or run, beyond 3 blocks) along the perch line toward a position. */
    public boolean walkLine(Vec3 goal) {
        if (!onLine() || lineDirection(goal) == null) return false;
        lineGoal = goal;
        // Goals more than 3 blocks away along the line start at a run. tickLine drops to a walk
        // once within 3.
        TraversalPose gait = Math.abs(lineAxisDistance(goal)) > 3.0
                ? TraversalPose.BALANCE_RUN : TraversalPose.BALANCE_WALK;
        if (pose != gait) set(gait);
        return true;
    }

    /** The cardinal worth walking toward goal, falling back to the other on an immediate terminus. */
    @Nullable
    private Direction lineDirection(Vec3 goal) {
        // Her line cell is the block 0.6 below her nominal feet, the beam she stands on.
        BlockPos at = BlockPos.containing(to.x, to.y - 0.6, to.z);
        double dx = goal.x - (at.getX() + 0.5), dz = goal.z - (at.getZ() + 0.5);
        Direction x = dx >= 0 ? Direction.EAST : Direction.WEST;
        Direction z = dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        Direction first = Math.abs(dx) >= Math.abs(dz) ? x : z;
        Direction second = first == x ? z : x;
        // Prefer the primary axis, but do not aim into a dead end when the other axis can continue
        for (Direction d : new Direction[] { first, second }) {
            double axis = d.getAxis() == Direction.Axis.X ? Math.abs(dx) : Math.abs(dz);
            // An axis where the goal lies within half a block of the cell center is not worth
            // walking along.
            if (axis < 0.5) continue;
            if (TraversalSpots.alongLine(self.level(), self, at, d, to.y) != null) return d;
        }
        return null;
    }

    /** Signed distance to the goal projected onto the chosen line axis (+X/+Z positive). */
    private double lineAxisDistance(Vec3 goal) {
        Direction d = lineDirection(goal);
        if (d == null) return 0;
        return d.getAxis() == Direction.Axis.X ? goal.x - to.x : goal.z - to.z;
    }

    // ---------------- vaults / life-cycle ----------------

    /** Vault over a low obstacle to a standing spot; the whole arc must have room. */
    public boolean vault(Vec3 landing, double obstacleTop) {
        if (active()) return false;
        Vec3 start = self.position();
        // This checks the interior points from 10% to 90% progress. The landing point itself is
        // checked for room and safety just below.
        for (int step = 1; step < 10; step++) {
            Vec3 point = vaultPoint(start, landing, obstacleTop, step / 10.0);
            if (!TraversalSpots.fits(self.level(), self, point.add(0.0, 0.05, 0.0))) return false;
        }
        if (!TraversalSpots.fits(self.level(), self, landing) || !TraversalSpots.safe(self.level(), landing))
            return false;
        from = start;
        to = landing;
        vaultTop = obstacleTop;
        self.getNavigation().stop();
        face(landing);
        set(TraversalPose.VAULT);
        return true;
    }

    private static Vec3 vaultPoint(Vec3 from, Vec3 to, double top, double progress) {
        // Arc height is the obstacle top plus 0.12 clearance above the lower endpoint, and never
        // negative.
        double height = Math.max(0.0, top + 0.12 - Math.min(from.y, to.y));
        // The sine bump is scaled by 1.8 and capped at 1, so the arc stays at full height for
        // roughly 19%-81% of the path. Example: from and to at y 64 and top 65 give a height of
        // 1.12. Her feet are about 0.62 up at 10% progress and at 65.12 over the middle.
        double y = from.y + (to.y - from.y) * progress
                + height * Math.min(1.0, 1.8 * Math.sin(Math.PI * progress));
        return new Vec3(
                from.x + (to.x - from.x) * progress,
                y,
                from.z + (to.z - from.z) * progress);
    }

    private void begin(Vec3 target, End end, boolean thin, @Nullable TraversalSpots.Ledge grab) {
        from = launchPoint();
        to = target;
        restY = target.y;
        shimmyGoal = null;
        lineGoal = null;
        holdHang = false;
        this.end = end;
        thinLanding = thin;
        this.ledge = grab;
        // Non-hang arcs add the climb above the higher endpoint to the straight-line distance, so
        // lobbed jumps get more air time than a flat jump of the same reach. Hang catches use the
        // straight distance only.
        double dist = from.distanceTo(to) + (end == End.HANG ? 0
                : TraversalSpots.apexHeight(from, to) - Math.max(from.y, to.y)); // ballistic rise is part of the path
        // Flight time scales with path length at AIR_SPEED per tick and is clamped to 8..28 ticks.
        // A 5.5-block path gives 10 ticks, a 2-block hop still takes 8, and a 20-block path (about
        // 36) is capped at 28, so it flies faster.
        airTicks = Mth.clamp((int) Math.round(dist / AIR_SPEED), 8, 28);
        self.getNavigation().stop();
        face(to);
        set(TraversalPose.POUNCE_START);
    }

    /** Abort cleanly: gravity back on, pose cleared, grace granted. */
    public void cancel() {
        if (pose == TraversalPose.NONE) return;
        // A sunk perch is lifted back to nominal height before gravity returns, so she does not
        // fall from inside the slot.
        if (perched() && sunk()) self.setPos(self.getX(), to.y, self.getZ());
        self.setNoGravity(false);
        set(TraversalPose.NONE);
        shimmyGoal = null;
        lineGoal = null;
        holdHang = false;
        crawlGoal = null;
        crawlRoute.clear();
        dropAtRouteEnd = false;
        wallGoal = null;
        dropAfterHang = false;
        grace = GRACE_TICKS;
        sinceMove = 0;
    }

    // ---------------- per-tick ----------------

    /** Server tick. */
    public void tick(ServerLevel level) {
        if (grace > 0) grace--;
        // Extra charges come from the "extra_evade" trait. Recharge runs whether or not a maneuver
        // is active.
        int maxCharges = EVADE_CHARGES + (int) self.traitValue("extra_evade");
        if (evadeCharges < maxCharges && --evadeRecharge <= 0) {
            evadeCharges++;
            // Once full, the timer is left at 0. The next spent charge then starts a fresh window
            // in startEvade.
            evadeRecharge = evadeCharges < maxCharges ? evadeRechargeTicks() : 0;
        }
        if (pose == TraversalPose.NONE) {
            sinceMove++;
            return;
        }
        if (self.isDowned() || self.isInWater() || self.isPassenger() || !self.isAlive()) {
            cancel();
            return;
        }
        poseTicks++;
        ClipSounds.at(self, pose.clip(), poseTicks); // authored sounds of the running clip

        switch (pose) {
            case POUNCE_START -> {
                hold();
                face(to); // she spots her mark during the crouch
                // If she starts below the launch height, she is raised over the remaining crouch
                // ticks. Each tick covers the gap divided by the ticks left, so she arrives
                // exactly at liftoff. Example: 1 block short at tick 1 of 5 rises 0.2.
                if (self.getY() < from.y - 0.01) { // rise to the launch height instead of snapping to it
                    double rise = self.getY()
                            + (from.y - self.getY()) / Math.max(1, startTicks() - poseTicks + 1);
                    self.setNoGravity(true);
                    self.setPos(self.getX(), rise, self.getZ());
                }
                if (poseTicks >= startTicks()) {
                    self.setNoGravity(true); // gravity off, our own arc from here
                    set(TraversalPose.POUNCE_AIR);
                    // Keep showing the start clip while it still plays past liftoff
                    if (clips().ticks("pounce_start", startTicks()) > startTicks())
                        self.setTraversalPose(TraversalPose.POUNCE_START);
                    // This applies the first tick of flight right away, so liftoff does not waste
                    // a tick.
                    steer(TraversalSpots.arc(from, to, 1.0 / airTicks, end == End.HANG));
                }
            }
            case POUNCE_AIR -> {
                Vec3 ideal = TraversalSpots.arc(from, to, Math.min(1.0, (double) poseTicks / airTicks),
                        end == End.HANG);
                // Any shove more than DEVIATION blocks off the ideal arc aborts the pounce. Grace
                // from cancel() covers the fall.
                if (self.position().distanceTo(ideal) > DEVIATION) { // knocked off course: abort
                    cancel();
                    return;
                }
                face(to);
                // Airborne phase begins when the start clip ends
                if (poseTicks == clips().ticks("pounce_start", startTicks()) - startTicks())
                    self.setTraversalPose(TraversalPose.POUNCE_AIR);
                // After airTicks the arc is done and arrive() decides between hang and landing.
                if (poseTicks >= airTicks) {
                    arrive();
                } else {
                    steer(TraversalSpots.arc(from, to, Math.min(1.0, (double) (poseTicks + 1) / airTicks),
                            end == End.HANG));
                }
            }
            case POUNCE_LAND, POUNCE_LAND_LEDGE, POUNCE_LAND_HIGH -> {
                hold();
                // A thin landing sinks from the nominal height to restY over 3 ticks.
                if (thinLanding && restY < to.y - 0.01) { // settle into the slot
                    double drop = Math.min(1.0, poseTicks / 3.0);
                    pin(new Vec3(to.x, to.y + (restY - to.y) * drop, to.z));
                }
                if (poseTicks >= landTicks(pose)) {
                    // Only PERCH ends stay put. A thin spot becomes a balance perch, and STAND
                    // ends release control.
                    if (end == End.PERCH) set(thinLanding ? TraversalPose.BALANCE_IDLE : TraversalPose.PERCH_IDLE);
                    else cancel();
                }
            }
            case HANG -> {
                pin(to);
                faceWall();
                // Attach-then-drop: let go the MOMENT the grip settles
                if (dropAfterHang && poseTicks >= HANG_TICKS) {
                    dropAfterHang = false;
                    cancel(); // gravity on at the ledge: she FALLS from the hang
                    return;
                }
                // Held hangs wait for a call; the rest climb (or look for a climb spot) once settled.
                if (poseTicks >= HANG_TICKS && !holdHang && ledge != null) {
                    if (ledge.climbable()) set(TraversalPose.HANG_CLIMB_UP);
                    else {
                        // No climb up here: shimmy toward the nearest spot that has one
                        int step = nearestClimbable(6);
                        if (step != 0 && shimmy(step, true)) {
                            // shimmying toward the climb spot
                        } else cancel(); // nowhere to climb: drop
                    }
                }
            }
            case HANG_SHIMMY_LEFT, HANG_SHIMMY_RIGHT -> tickShimmy();
            case STAND_TO_CEILING -> tickToCeiling();
            case CEILING_IDLE, CEILING_WALK, CEILING_RUN -> tickCeiling();
            case CEILING_TO_FALL -> tickCeilingFall();
            case STAND_TO_WALL -> tickToWall();
            case WALL_CLING, WALL_MOVE_LEFT, WALL_MOVE_RIGHT -> tickWall();
            case WALL_CLIMB_ONTO_TOP -> tickWallClimb();
            case DROP_TO_HANG -> tickDropToHang();
            case EVADE_BACK, EVADE_FORWARD, EVADE_LEFT, EVADE_RIGHT, EVADE_SHORT_LEFT, EVADE_SHORT_RIGHT,
                    EVADE_OVER, DODGE_ATTACK_BACK -> tickEvade();
            case BALANCE_WALK, BALANCE_RUN -> tickLine();
            case VAULT -> tickVault();
            case HANG_CLIMB_UP -> tickClimb();
            case PERCH_IDLE, BALANCE_IDLE -> {
                // Settled below the nominal height: stay pinned there while the block below
                // exists, fall only once it is gone.
                if (restY < to.y - 0.01) {
                    // A settled perch holds while the block under it exists, even though gravity
                    // is off.
                    if (self.level().getBlockState(BlockPos.containing(
                            to.x, to.y - 0.6, to.z)).isAir()) {
                        cancel();
                        break;
                    }
                    pin(new Vec3(to.x, restY, to.z));
                    break;
                }
                // only a real fall ends the perch
                if (!self.onGround() && self.getDeltaMovement().y < -0.2) cancel();
            }
            default -> cancel();
        }
    }

    private void arrive() {
        if (end == End.HANG && ledge != null) {
            pin(to);
            set(TraversalPose.HANG);
            return;
        }
        self.setNoGravity(false);
        self.setPos(to.x, to.y, to.z);
        self.setDeltaMovement(Vec3.ZERO);
        // This is the height she fell through. Landings more than 4 blocks below the launch use
        // the high landing clip.
        double rise = from.y - to.y;
        set(thinLanding ? TraversalPose.POUNCE_LAND_LEDGE
                : rise > 4.0 ? TraversalPose.POUNCE_LAND_HIGH : TraversalPose.POUNCE_LAND);
    }

    // ---------------- per-tick phases ----------------

    /** Climb to the lip. Authored climb traces pin the body on the measured path. */
    private void tickClimb() {
        if (ledge == null) {
            cancel();
            return;
        }
        faceWall();
        int ticks = clips().ticks("hang_climb_up", CLIMB_TICKS);
        double p = Math.min(1.0, (double) poseTicks / ticks);
        // Vertical and forward progress come from separate measured traces.
        double y = clips().progress("hang_climb_up", "up", poseTicks);
        double x = clips().progress("hang_climb_up", "forward", poseTicks);
        Vec3 next;
        // Negative trace values mean the clip has no such channel. Both traces must exist,
        // otherwise the timed fallback below is used.
        if (y >= 0 && x >= 0) {
            Vec3 feet = ledge.hangFeet(), top = ledge.top();
            next = new Vec3(
                    feet.x + (top.x - feet.x) * x,
                    feet.y + (top.y + 0.02 - feet.y) * y,
                    feet.z + (top.z - feet.z) * x);
        } else {
            // Fallback without traces: rise to the lip over the first 60%, then step onto the top.
            Vec3 lip = new Vec3(ledge.hangFeet().x, ledge.top().y + 0.05, ledge.hangFeet().z);
            // The fallback spends the first 60% rising straight up to 0.05 above the top, then the
            // remaining 40% stepping across onto it.
            next = p < 0.6 ? lerp(ledge.hangFeet(), lip, p / 0.6)
                    : lerp(lip, ledge.top(), (p - 0.6) / 0.4);
        }
        if (p >= 1.0) {
            self.setNoGravity(false);
            self.setPos(ledge.top().x, ledge.top().y, ledge.top().z);
            self.setDeltaMovement(Vec3.ZERO);
            cancel();
            return;
        }
        // The clip owns this movement; collision would push her out of the wall before her feet seat.
        self.noPhysics = true;
        self.setPos(next.x, next.y, next.z);
        self.setDeltaMovement(Vec3.ZERO);
        self.noPhysics = false;
    }

    /** Slide along the hang row; each step must keep a lip or she lets go. */
    private void tickShimmy() {
        // A shimmy pose without a goal settles back to a plain HANG.
        if (shimmyGoal == null || ledge == null) {
            set(TraversalPose.HANG); // invariant: a shimmy pose always has a goal
            return;
        }
        faceWall();
        double speed = clips().speed(pose.clip(), "right", 0.12); // authored lateral stride
        Vec3 rest = shimmyGoal.hangFeet();
        // She arrives when within one stride. Her hang and ledge then switch to the goal column.
        Vec3 delta = rest.subtract(to);
        if (delta.length() <= speed) {
            to = rest;
            ledge = shimmyGoal;
            shimmyGoal = null;
            pin(to);
            set(TraversalPose.HANG); // the hang timer then decides whether to climb
            return;
        }
        Vec3 next = to.add(delta.normalize().scale(speed));
        // The lip is checked 0.9 into the wall from her next hang position, at the ledge block's
        // row.
        BlockPos lipBlock = BlockPos.containing(
                next.x - ledge.face().getStepX() * 0.9, ledge.block().getY(),
                next.z - ledge.face().getStepZ() * 0.9);
        if (TraversalSpots.lip(self.level(), self, lipBlock, ledge.face()) == null) {
            cancel(); // the track broke: drop
            return;
        }
        to = next;
        pin(next);
    }

    private void tickLine() {
        if (lineGoal == null) {
            set(TraversalPose.BALANCE_IDLE);
            return;
        }
        BlockPos at = BlockPos.containing(to.x, to.y - 0.6, to.z);
        Direction axis = lineDirection(lineGoal);
        double remaining = axis == null ? 0
                : axis.getAxis() == Direction.Axis.X ? lineGoal.x - to.x : lineGoal.z - to.z;
        if (axis == null || Math.abs(remaining) < 0.25) {
            // When the goal is reached or no direction remains, she is centered on her cell and
            // sits at restY.
            to = new Vec3(at.getX() + 0.5, to.y, at.getZ() + 0.5);
            pin(new Vec3(to.x, restY, to.z));
            lineGoal = null;
            set(TraversalPose.BALANCE_IDLE);
            return;
        }
        double authoredSpeed = pose == TraversalPose.BALANCE_RUN
                ? clips().speed("balance_run", "forward", 0.19)
                : Math.max(0.06, clips().speed("balance_walk", "forward", 0.06));
        double step = Math.min(authoredSpeed, Math.abs(remaining));
        // The off-axis coordinate is kept on the cell center, so she walks down the middle of the
        // beam.
        double nextX = axis.getAxis() == Direction.Axis.X ? to.x + Math.signum(remaining) * step : at.getX() + 0.5;
        double nextZ = axis.getAxis() == Direction.Axis.Z ? to.z + Math.signum(remaining) * step : at.getZ() + 0.5;
        Vec3 next = new Vec3(nextX, to.y, nextZ);
        BlockPos nextAt = BlockPos.containing(next.x, to.y - 0.6, next.z);
        if (!nextAt.equals(at)) { // crossing into a new cell: check the line continues
            TraversalSpots.Spot s = TraversalSpots.alongLine(self.level(), self, at, axis, to.y);
            if (s == null) {
                lineGoal = null;
                // The lineGoal is cleared, so next tick settles her as BALANCE_IDLE where she
                // stopped.
                return; // end of the perch: rest with what's walked
            }
            // Each new cell can have its own sink depth, and she rests at that height from here
            // on.
            restY = s.rest();
        }
        to = next;
        face(next.add(axis.getStepX(), 0, axis.getStepZ()));
        pin(new Vec3(next.x, restY, next.z));
        // Run until close, walk the last stretch
        if (Math.abs(remaining) <= 3.0 && pose == TraversalPose.BALANCE_RUN) set(TraversalPose.BALANCE_WALK);
    }

    /** A traversal phase's [0..1] progress from an authored keyframe channel; falls back to time progress. */
    private double prog(String clip, String channel, int defaultTicks) {
        double p = clips().progress(clip, channel, poseTicks);
        // Without that channel, progress is plain elapsed time over the clip length, capped at 1.
        return p >= 0 ? p : Math.min(1.0, (double) poseTicks / clips().ticks(clip, defaultTicks));
    }

    /** Rise to the ceiling, following the clip's own displacement curve when it animates it. */
    private void tickToCeiling() {
        // The rise's end is decided by clip length, even when the up trace reaches 1 earlier.
        int ticks = clips().ticks("stand_to_ceiling", 20);
        double p = prog("stand_to_ceiling", "up", 20);
        // Collision is off only while setting the position, so her body can pass up through the
        // gap to the underside.
        self.noPhysics = true; // the clip carries us through the layer
        pin(new Vec3(from.x, from.y + (to.y - from.y) * p, from.z));
        self.noPhysics = false;
        if (poseTicks >= ticks) {
            pin(to);
            set(TraversalPose.CEILING_IDLE);
        }
    }

    /** Hold the underside; crawl toward the crawl goal, verifying the surface. */
    private void tickCeiling() {
        if (!TraversalSpots.ceilingHolds(self.level(), self, to, ceilingY)) {
            set(TraversalPose.CEILING_TO_FALL);
            return;
        }
        // Take the next corner once the current one is done.
        if (crawlGoal == null) crawlGoal = crawlRoute.poll();
        // Polling runs only when there is no current goal. A route queued during the rise starts
        // here on the first ceiling tick.
        if (crawlGoal == null) {
            // Route finished: drop if asked to, otherwise hold still
            if (dropAtRouteEnd) {
                dropAtRouteEnd = false;
                set(TraversalPose.CEILING_TO_FALL);
                return;
            }
            if (pose != TraversalPose.CEILING_IDLE) set(TraversalPose.CEILING_IDLE);
            pin(to);
            return;
        }
        Vec3 vector = new Vec3(crawlGoal.x - to.x, 0.0, crawlGoal.z - to.z);
        double distance = vector.length();
        // Corner reached: move on to the next one
        if (distance < 0.35) {
            crawlGoal = crawlRoute.poll();
            // When a drop is pending, the gait is left alone so the next tick reaches the drop
            // branch.
            if (crawlGoal == null && !dropAtRouteEnd) set(TraversalPose.CEILING_IDLE);
            pin(to);
            return;
        }

        // This is the Minecraft yaw from a direction. A vector toward +Z gives atan2 = 90°, hence
        // yaw 0.
        float desired = (float) (Mth.atan2(vector.z, vector.x) * (180.0 / Math.PI)) - 90.0f;
        // She turns at most 12 degrees per tick toward the corner.
        float yaw = self.getYRot() + Mth.clamp(Mth.wrapDegrees(desired - self.getYRot()), -12.0f, 12.0f);
        self.setYRot(yaw);
        self.yBodyRot = yaw;
        self.yHeadRot = yaw;
        boolean run = distance > 3.0;
        TraversalPose gait = run ? TraversalPose.CEILING_RUN : TraversalPose.CEILING_WALK;
        if (pose != gait) set(gait);
        double authoredStride = run ? clips().speed("ceiling_run", "forward", 0.13)
                : Math.max(0.04, clips().speed("ceiling_walk", "forward", 0.04));
        // Pitch 0 keeps the crawl horizontal at the ceiling height.
        Vec3 direction = Vec3.directionFromRotation(0.0f, yaw);
        // Movement follows her current heading, not the vector. While she is still turning she
        // curves toward the corner, and the last step is capped at the remaining distance.
        Vec3 next = to.add(direction.scale(Math.min(authoredStride, distance)));
        if (!TraversalSpots.ceilingHolds(self.level(), self, next, ceilingY)) {
            // The surface ends ahead: drop the route and hold in place
            crawlGoal = null;
            crawlRoute.clear();
            set(TraversalPose.CEILING_IDLE);
            pin(to);
            return;
        }
        to = next;
        pin(next);
    }

    /** Release at the clip's fall event, then settle as a normal landing. */
    private void tickCeilingFall() {
        // Without a "release" event she lets go at tick 6.
        int release = clips().event("ceiling_to_fall", "release", 6);
        if (poseTicks < release) {
            pin(to);
            return;
        }
        self.setNoGravity(false);
        // The landing check waits past the release tick so the ground she left does not count.
        // After 80 ticks without ground she is released entirely.
        if (poseTicks > release + 1 && self.onGround()) {
            end = End.STAND;
            thinLanding = false;
            from = to;
            to = self.position();
            set(TraversalPose.POUNCE_LAND);
        } else if (poseTicks > release + 80) {
            cancel();
        }
    }

    /** Move to the wall, then settle into the braced cling pose. */
    private void tickToWall() {
        if (wallFace == null) {
            cancel();
            return;
        }
        faceInto(wallFace); // press toward the wall the whole approach
        int ticks = clips().ticks("stand_to_wall", 16);
        double up = prog("stand_to_wall", "up", 16);
        double forward = prog("stand_to_wall", "forward", 16);
        self.noPhysics = true;
        pin(new Vec3(from.x + (to.x - from.x) * forward,
                from.y + (to.y - from.y) * up,
                from.z + (to.z - from.z) * forward));
        self.noPhysics = false;
        if (poseTicks >= ticks) {
            pin(to);
            if (wallThenTop && wallTop() != null) startWallClimb(); // continue onto the top
            else set(TraversalPose.WALL_CLING);
        }
    }

    /** Stay braced; move toward the wall goal using the measured left/right stride. */
    private void tickWall() {
        // This uses the same rule as toWall: a wall with a reachable top is braced at foot height
        // only, any other wall at feet and hands.
        if (wallFace == null || !wallBehind(to, wallFace, wallTop() == null)) {
            // nothing to brace against: she lets go
            cancel();
            return;
        }
        faceInto(wallFace);
        if (wallGoal == null) {
            if (pose != TraversalPose.WALL_CLING) set(TraversalPose.WALL_CLING);
            pin(to);
            return;
        }
        Vec3 rest = wallGoal.subtract(to);
        double authoredStride = clips().speed(pose.clip(), "right", 0.078);
        // She arrives when within one stride, so she never overshoots the goal.
        if (rest.length() <= authoredStride) {
            to = wallGoal;
            wallGoal = null;
            pin(to);
            set(TraversalPose.WALL_CLING);
            return;
        }
        Vec3 next = to.add(rest.normalize().scale(authoredStride));
        // Moving along the wall always needs both the foot and hand brace points.
        if (!wallBehind(next, wallFace) || !TraversalSpots.fits(self.level(), self, next)) {
            wallGoal = null; // wall ends or no room: brace in place
            set(TraversalPose.WALL_CLING);
            pin(to);
            return;
        }
        to = next;
        pin(next);
    }

    /** Climb onto the top; traces decide both ascent and forward advance. */
    private void tickWallClimb() {
        if (wallFace == null) {
            cancel();
            return;
        }
        faceInto(wallFace); // staying braced against the wall while we climb
        int ticks = clips().ticks("wall_climb_onto_top", 24);
        double vertical = prog("wall_climb_onto_top", "up", 24);
        double forward = prog("wall_climb_onto_top", "forward", 24);
        self.noPhysics = true;
        pin(new Vec3(
                from.x + (to.x - from.x) * forward,
                from.y + (to.y - from.y) * vertical,
                from.z + (to.z - from.z) * forward));
        self.noPhysics = false;
        if (poseTicks >= ticks) {
            // She is set onto the top's feet position before cancel() turns gravity back on.
            self.setPos(to.x, to.y, to.z); // end exactly ON the top
            cancel();
        }
    }

    /** Move from the edge down into the hang, then settle as HANG. */
    private void tickDropToHang() {
        if (ledge == null) {
            cancel();
            return;
        }
        faceInto(ledge.face());
        int ticks = clips().ticks("drop_to_hang", 27);
        // Follow the clip's own up/forward traces
        double up = prog("drop_to_hang", "up", 27);
        double forward = prog("drop_to_hang", "forward", 27);
        self.noPhysics = true;
        pin(new Vec3(from.x + (to.x - from.x) * forward,
                from.y + (to.y - from.y) * up,
                from.z + (to.z - from.z) * forward));
        self.noPhysics = false;
        if (poseTicks >= ticks) {
            pin(to);
            set(TraversalPose.HANG); // grip settled; HANG's timer handles a let-go
        }
    }

    private void tickVault() {
        // The arc runs only between the clip's liftoff and touchdown events. Example: liftoff 3
        // and touchdown 18 put tick 10 at 7/15 ≈ 0.47.
        int liftoff = clips().event("vault", "leave_ground", 3);
        int landing = clips().event("vault", "touch_ground", 18);
        double progress = poseTicks <= liftoff ? 0.0
                : poseTicks >= landing ? 1.0
                : (double) (poseTicks - liftoff) / (landing - liftoff);
        face(to);
        if (progress >= 1.0) {
            self.setNoGravity(false);
            self.setPos(to.x, to.y, to.z);
            self.setDeltaMovement(Vec3.ZERO);
            // She stays pinned on the landing spot for 3 ticks after touchdown before the maneuver
            // ends.
            if (poseTicks >= landing + 3) cancel();
            return;
        }
        // With an authored vault clip, the arc's top is the lower endpoint, so only the 0.12
        // clearance is added. The synthesized arc over vaultTop is used only without that clip.
        Vec3 point = clips().has("vault")
                ? vaultPoint(from, to, Math.min(from.y, to.y), progress)
                : vaultPoint(from, to, vaultTop, progress);
        // The vault arc owns this displacement, collision off while pinned.
        self.noPhysics = true;
        pin(point);
        self.noPhysics = false;
    }

    // ---------------- steering primitives ----------------

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.add(b.subtract(a).scale(Mth.clamp(t, 0, 1)));
    }

    /** Move via velocity so collision sweeps catch geometry added mid-flight. */
    private void steer(Vec3 next) {
        // Velocity is set to the full gap to the target, so one tick of movement reaches it unless
        // collision stops her.
        self.setDeltaMovement(next.subtract(self.position()));
        self.hasImpulse = true;
    }

    /**
     * Pinning turns gravity off and it stays off. Whatever ends the maneuver has to turn it back
     * on.
     */
    private void pin(Vec3 pos) {
        self.setNoGravity(true);
        self.setPos(pos.x, pos.y, pos.z);
        self.setDeltaMovement(Vec3.ZERO);
    }

    /** Stop her own horizontal movement and pathing; a fall keeps going. */
    private void hold() {
        Vec3 v = self.getDeltaMovement();
        // Upward and horizontal motion are dropped, but a fall keeps its downward speed.
        self.setDeltaMovement(0, Math.min(v.y, 0.0), 0);
        self.getNavigation().stop();
    }

    private void face(Vec3 target) {
        Vec3 d = target.subtract(self.position());
        // Targets closer than 0.01 blocks horizontally would give an unstable angle, so the
        // current facing is kept.
        if (d.horizontalDistanceSqr() < 1.0E-4) return;
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180.0 / Math.PI)) - 90.0f;
        self.setYRot(yaw);
        self.yBodyRot = yaw;
        self.yHeadRot = yaw;
    }

    /** Face INTO the wall (hanging). */
    private void faceWall() {
        if (ledge == null) return;
        Direction into = ledge.face().getOpposite();
        float yaw = into.toYRot();
        self.setYRot(yaw);
        self.yBodyRot = yaw;
        self.yHeadRot = yaw;
    }

    private void set(TraversalPose next) {
        pose = next;
        // Every transition restarts the pose timer. Phase timings count from the switch.
        poseTicks = 0;
        self.setTraversalPose(next);
        effort(next);
    }

    /** Effort sounds at the start of a maneuver (server side only). */
    private void effort(TraversalPose next) {
        if (self.level().isClientSide()) return;
        // Poses not listed here play no effort sound.
        String clip = switch (next) {
            case POUNCE_START -> "jump_long";
            case STAND_TO_CEILING, STAND_TO_WALL, EVADE_OVER, VAULT -> "jump";
            case WALL_CLIMB_ONTO_TOP, HANG_CLIMB_UP -> "climb";
            case EVADE_BACK, EVADE_FORWARD, EVADE_LEFT, EVADE_RIGHT, EVADE_SHORT_LEFT, EVADE_SHORT_RIGHT -> "jump";
            default -> null;
        };
        // Evade rolls voice less often than other maneuvers
        float chance = next.name().startsWith("EVADE_") ? 0.25f : 0.6f;
        // Rolls voice on 25% of starts, other maneuvers on 60%. Poses with no effort clip stay
        // silent.
        if (clip != null && self.getRandom().nextFloat() < chance) CompanionSounds.play(self, clip);
    }
}
