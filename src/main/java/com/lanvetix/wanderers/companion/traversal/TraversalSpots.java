package com.lanvetix.wanderers.companion.traversal;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block reading and arc math for traversal moves. */
public final class TraversalSpots {

    /** Horizontal width, in blocks, below which a spot counts as thin. */
    public static final double THIN_WIDTH = 0.7;

    /** How far above the body's height the grip sits when hanging. */
    public static final double HANG_REACH = 0.25;

    /** How far out from the ledge's face the center of the body hangs. */
    public static final double HANG_OFF_WALL = 0.32;

    private TraversalSpots() {
    }

    public record Spot(Vec3 feet, boolean thin, double rest) {
    }

    /**
     * climbable is true only when the top cell offers a wide standing spot.
     */
    public record Ledge(Vec3 hangFeet, Vec3 top, Direction face, BlockPos block, boolean climbable) {
    }

    @Nullable
    public static Spot standOn(Level level, Entity who, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return null;
        }

        VoxelShape shape = state.getCollisionShape(level, pos, CollisionContext.of(who));
        if (shape.isEmpty()) {
            return null;
        }

        AABB box = shape.bounds();
        // A low shape with only air beneath it gives no footing.
        if (box.maxY < 0.5 && level.getBlockState(pos.below()).isAir()) {
            return null;
        }

        double w = box.maxX - box.minX;
        double d = box.maxZ - box.minZ;
        // Either horizontal extent under 0.7 makes the spot thin.
        boolean thin = w < THIN_WIDTH || d < THIN_WIDTH;

        Vec3 feet = new Vec3(pos.getX() + (box.minX + box.maxX) * 0.5,
                pos.getY() + box.maxY,
                pos.getZ() + (box.minZ + box.maxZ) * 0.5);

        // A wide block is stood on at the center of its cell.
        if (!thin) {
            feet = new Vec3(pos.getX() + 0.5, feet.y, pos.getZ() + 0.5);
        }

        // For a thin spot the drawn shape may sit lower than the collision box; rest on
        // whichever top is lower.
        double rest = feet.y;
        if (thin) {
            VoxelShape drawn = state.getShape(level, pos, CollisionContext.of(who));
            if (!drawn.isEmpty()) {
                rest = Math.min(rest, pos.getY() + drawn.bounds().maxY);
            }
        }

        return fits(level, who, feet) ? new Spot(feet, thin, rest) : null;
    }

    /** Highest place to stand in a column, scanning down from {@code topY} to {@code bottomY}. */
    @Nullable
    public static Spot standInColumn(Level level, Entity who, int x, int z, int topY, int bottomY) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, topY, z);
        // Both ends are inclusive and the first hit wins, so the result is the highest footing;
        // topY below bottomY gives null.
        for (int y = topY; y >= bottomY; y--) {
            p.setY(y);
            Spot s = standOn(level, who, p);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /** The next thin spot along a line, only when it sits at the same feet height. */
    @Nullable
    public static Spot alongLine(Level level, Entity who, BlockPos at, Direction dir, double feetY) {
        BlockPos next = at.relative(dir);
        Spot s = standOn(level, who, next);
        if (s != null && s.thin() && Math.abs(s.feet().y - feetY) < 0.05) {
            return s;
        }
        return null;
    }

    /**
     * Signed offset, in cells along the ledge's front, to the nearest climbable lip within
     * {@code reach}, or 0 if none. A side stops being searched once it is no longer a lip at
     * the same hang height.
     */
    public static int nearestClimbable(Level level, Entity who, Ledge lip, int reach) {
        // Sideways along the face.
        Direction right = lip.face().getOpposite().getClockWise();
        boolean[] open = {true, true};

        for (int k = 1; k <= reach; k++) {
            for (int side = 0; side < 2; side++) {
                if (!open[side]) {
                    continue;
                }
                int sign = side == 0 ? 1 : -1;
                Ledge l = lip(level, who, lip.block().relative(right, k * sign), lip.face());
                // At each distance the positive side is tried first, so a tie goes to the positive
                // offset; a reach of 0 or less always gives 0.
                if (l == null || Math.abs(l.hangFeet().y - lip.hangFeet().y) > 0.01) {
                    open[side] = false;
                } else if (l.climbable()) {
                    return k * sign;
                }
            }
        }
        return 0;
    }

    /**
     * The underside height of the first solid shape above a point, within {@code maxUp}.
     * {@code Double.NaN} means none was found in reach.
     */
    public static double ceilingAbove(Level level, Entity who, double x, double fromY, double z,
                                      double maxUp) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int y0 = (int) Math.floor(fromY);
        for (int y = y0; y <= y0 + (int) Math.ceil(maxUp); y++) {
            p.set(Math.floor(x), y, Math.floor(z));
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p, CollisionContext.of(who));
            if (shape.isEmpty()) {
                continue;
            }
            double under = y + shape.min(Direction.Axis.Y);
            if (under > fromY + 0.01) {
                // Only the first underside above the point counts; if it lies past maxUp the
                // result is NaN. Test with Double.isNaN, since NaN fails every comparison.
                return under - fromY <= maxUp ? under : Double.NaN;
            }
        }
        return Double.NaN;
    }

    /**
     * Whether there is ceiling with its underside at {@code underside} above this point, and
     * the body from {@code origin} up to just below it is free of collisions.
     */
    public static boolean ceilingHolds(Level level, Entity who, Vec3 origin, double underside) {
        // The small lift picks the cell whose underside sits at the given height: an underside of
        // 70.0 reads cell 70, not 69.
        BlockPos above = BlockPos.containing(origin.x, underside + 0.01, origin.z);
        VoxelShape shape = level.getBlockState(above).getCollisionShape(level, above, CollisionContext.of(who));
        if (shape.isEmpty() || Math.abs(above.getY() + shape.min(Direction.Axis.Y) - underside) > 0.01) {
            return false;
        }
        double half = who.getBbWidth() / 2.0;
        AABB body = new AABB(origin.x - half, origin.y, origin.z - half,
                origin.x + half, underside - 0.02, origin.z + half);
        return level.noCollision(who, body);
    }

    /**
     * Breadth-first search along a ceiling underside from {@code start} to a cell matching
     * {@code goal}, visiting at most about {@code maxCells} cells. Returns straightened
     * waypoints at {@code underside - drop}, or null if no goal was reached.
     */
    @Nullable
    public static List<Vec3> ceilingRoute(Level level, Entity who, Vec3 start, double underside,
                                          double drop, Predicate<BlockPos> goal, int maxCells) {
        double y = underside - drop;
        BlockPos first = BlockPos.containing(start.x, underside + 0.01, start.z);
        Map<Long, Long> came = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(first);
        // Long.MIN_VALUE marks the start cell as having no parent; the walk back stops on it.
        came.put(first.asLong(), Long.MIN_VALUE);
        BlockPos found = null;

        // The cap counts discovered cells, not expanded ones, so one expansion can carry the total
        // up to three past maxCells.
        while (!open.isEmpty() && came.size() <= maxCells) {
            BlockPos at = open.poll();
            // The goal is tested when a cell leaves the queue, so a start cell that matches yields
            // a one-point route.
            if (goal.test(at)) {
                found = at;
                break;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos next = at.relative(d);
                if (came.containsKey(next.asLong())) {
                    continue;
                }
                if (ceilingHolds(level, who, new Vec3(next.getX() + 0.5, y, next.getZ() + 0.5), underside)) {
                    came.put(next.asLong(), at.asLong());
                    open.add(next);
                }
            }
        }
        if (found == null) {
            return null;
        }

        ArrayList<Vec3> path = new ArrayList<>();
        // Parent links run from the goal back to the start; inserting at the front restores
        // start-to-goal order.
        for (long c = found.asLong(); c != Long.MIN_VALUE; c = came.get(c)) {
            BlockPos p = BlockPos.of(c);
            path.add(0, new Vec3(p.getX() + 0.5, y, p.getZ() + 0.5));
        }

        // String the cell centers into straight crawls: from each point, keep the furthest
        // waypoint a straight line can still reach over unbroken roof.
        ArrayList<Vec3> out = new ArrayList<>();
        Vec3 from = start;
        // Each round keeps the furthest later cell reachable in a straight line, or else the next
        // cell, so every round advances and the goal is always the last point.
        for (int i = 0; i < path.size(); ) {
            int far = i;
            for (int j = path.size() - 1; j > i; j--) {
                if (straightCrawl(level, who, from, path.get(j), underside)) {
                    far = j;
                    break;
                }
            }
            out.add(path.get(far));
            from = path.get(far);
            i = far + 1;
        }
        return out;
    }

    /** Whether a straight crawl from {@code a} to {@code b} finds roof at every sample after the start. */
    private static boolean straightCrawl(Level level, Entity who, Vec3 a, Vec3 b, double underside) {
        // Three samples per block, starting after a; equal points give zero steps and count as
        // reachable. A 2.5-block crawl tests 8 points.
        int steps = (int) Math.ceil(a.distanceTo(b) * 3.0);
        for (int k = 1; k <= steps; k++) {
            Vec3 p = a.add(b.subtract(a).scale(k / (double) steps));
            if (!ceilingHolds(level, who, p, underside)) {
                return false;
            }
        }
        return true;
    }

    /** A slightly shrunk hull, so standing flush on a deck doesn't read as buried in it. */
    public static boolean fits(Level level, Entity who, Vec3 feet) {
        AABB box = who.getDimensions(who.getPose()).makeBoundingBox(feet).deflate(0.04);
        return level.noCollision(who, box);
    }

    /** A lip that can also be climbed onto, or null. */
    @Nullable
    public static Ledge ledge(Level level, Entity who, BlockPos top, Direction face) {
        Ledge l = lip(level, who, top, face);
        return l != null && l.climbable() ? l : null;
    }

    /**
     * The front of the block at {@code top} facing {@code face}, if it opens onto free space
     * and the hang spot below it is clear; null otherwise.
     */
    @Nullable
    public static Ledge lip(Level level, Entity who, BlockPos top, Direction face) {
        BlockState state = level.getBlockState(top);
        VoxelShape shape = state.getCollisionShape(level, top, CollisionContext.of(who));
        if (shape.isEmpty() || !state.getFluidState().isEmpty()) {
            return null;
        }

        AABB box = shape.bounds();
        // Thin shapes have no front to grip.
        if (box.maxX - box.minX < 0.7 || box.maxZ - box.minZ < 0.7) {
            return null;
        }

        // The front has to open onto free space.
        BlockPos out = top.relative(face);
        // Only collision counts, so a block with an empty collision shape in front still leaves
        // the front open.
        if (!level.getBlockState(out).getCollisionShape(level, out, CollisionContext.of(who)).isEmpty()) {
            return null;
        }

        Spot onTop = standOn(level, who, top);

        double grip = top.getY() + box.maxY;
        // A companion's profile may adjust both offsets; others use the defaults, hanging 0.82 out
        // from the block center with feet body height plus 0.25 below the grip.
        double off = who instanceof CompanionEntity c ? TraversalClips.of(c.getProfileId()).gripAhead(HANG_OFF_WALL) : HANG_OFF_WALL;
        double faceX = top.getX() + 0.5 + face.getStepX() * (0.5 + off);
        double faceZ = top.getZ() + 0.5 + face.getStepZ() * (0.5 + off);
        double drop = who instanceof CompanionEntity c ? TraversalClips.of(c.getProfileId()).gripAbove(who.getBbHeight() + HANG_REACH)
                : who.getBbHeight() + HANG_REACH;
        Vec3 hang = new Vec3(faceX, grip - drop, faceZ);
        if (!fits(level, who, hang)) {
            return null;
        }

        // Without a wide spot on top, the top point falls back to the cell center at grip height
        // and the ledge is not climbable.
        Vec3 standTop = onTop != null && !onTop.thin() ? onTop.feet()
                : new Vec3(top.getX() + 0.5, grip, top.getZ() + 0.5);
        return new Ledge(hang, standTop, face, top.immutable(), onTop != null && !onTop.thin());
    }

    /** One point along the arc from {@code a} to {@code b} at fraction {@code s}. */
    public static Vec3 arc(Vec3 a, Vec3 b, double s) {
        return arc(a, b, s, false);
    }

    /** One point along the arc; a {@code rising} jump upward eases into its height instead of arching. */
    public static Vec3 arc(Vec3 a, Vec3 b, double s, boolean rising) {
        // The eased rise applies only when the target is higher. At s = 0.5 it has covered three
        // quarters of the rise, and it never overshoots.
        if (rising && b.y > a.y) {
            // Rise fast at first, slowing toward the target height.
            double u = 1.0 - s;
            double y = a.y + (b.y - a.y) * (1.0 - u * u);
            return new Vec3(
                    a.x + (b.x - a.x) * s,
                    y,
                    a.z + (b.z - a.z) * s);
        }
        // The bump 4·lift·s·(1−s) peaks at s = 0.5, where y equals apexHeight. From 64 to 66 over
        // 10 flat blocks, the apex is 67.6 and lift 2.6.
        double lift = apexHeight(a, b) - (a.y + b.y) * 0.5;
        double y = a.y + (b.y - a.y) * s + 4.0 * lift * s * (1.0 - s);
        return new Vec3(
                a.x + (b.x - a.x) * s,
                y,
                a.z + (b.z - a.z) * s);
    }

    /** Where the arc peaks, in absolute height. */
    public static double apexHeight(Vec3 a, Vec3 b) {
        double flat = Math.hypot(b.x - a.x, b.z - a.z);
        return Math.max(a.y, b.y) + apexLift(flat);
    }

    /** How far above the higher end the arc peaks, for a jump {@code flat} blocks long. */
    public static double apexLift(double flat) {
        // A 10-block jump peaks 1.6 above the higher end.
        return 0.9 + 0.07 * flat;
    }

    /**
     * Whether the body, with a slightly shrunk hull, can fly the arc without meeting
     * anything. Samples past {@code 1 - ignoreEnd} of the way are skipped.
     */
    public static boolean arcClear(Level level, Entity who, Vec3 a, Vec3 b, double ignoreEnd) {
        return arcClear(level, who, a, b, ignoreEnd, false);
    }

    /** {@code rising} samples the arc {@link #arc} draws for a rising jump. */
    public static boolean arcClear(Level level, Entity who, Vec3 a, Vec3 b, double ignoreEnd,
                                   boolean rising) {
        double length = a.distanceTo(b) + 2.0;
        // The extra 2 blocks and the floor of 6 keep short jumps sampled; a 4-block jump gets 12
        // samples, both ends excluded.
        int samples = Math.max(6, (int) Math.ceil(length * 2.0));
        double end = 1.0 - ignoreEnd;
        for (int i = 1; i < samples; i++) {
            double s = i / (double) samples;
            if (s > end) {
                break;
            }
            AABB box = who.getDimensions(who.getPose())
                    .makeBoundingBox(arc(a, b, s, rising)).deflate(0.12);
            if (!level.noCollision(who, box)) {
                return false;
            }
        }
        return true;
    }

    /** Whether no harmful block sits at the feet or just below them. */
    public static boolean safe(Level level, Vec3 feet) {
        // The small lift reads the cell the feet stand in when they rest exactly on a block top;
        // that cell and the one below are checked.
        BlockPos at = BlockPos.containing(feet.x, feet.y + 0.01, feet.z);
        for (BlockPos p : new BlockPos[]{at, at.below()}) {
            BlockState s = level.getBlockState(p);
            // The last test catches any lava-tagged fluid held in the cell, beyond the listed
            // blocks.
            if (s.is(Blocks.LAVA) || s.is(Blocks.FIRE) || s.is(Blocks.MAGMA_BLOCK)
                    || s.is(Blocks.CACTUS) || s.is(Blocks.SWEET_BERRY_BUSH)
                    || s.is(Blocks.CAMPFIRE) || s.is(Blocks.POWDER_SNOW)
                    || !s.getFluidState().isEmpty() && s.getFluidState().is(FluidTags.LAVA)) {
                return false;
            }
        }
        return true;
    }
}
