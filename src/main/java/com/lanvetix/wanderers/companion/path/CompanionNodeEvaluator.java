package com.lanvetix.wanderers.companion.path;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

/**
 * Leap nodes for {@link CompanionGroundNavigation}: from a walkable node, a jump of two
 * or three cells straight across open air onto a walkable landing at most one block
 * above or below the take-off, with room for the body along the way.
 */
public class CompanionNodeEvaluator extends WalkNodeEvaluator {

    /** Gaps shorter than this are the plain adjacent step's job. */
    private static final int MIN_LEAP = 2;
    /** Longest leap considered, in cells. */
    private static final int MAX_LEAP = 3;
    /** Extra path cost of a leap of {@link #MIN_LEAP} cells. */
    private static final float LEAP_MALUS = 2.0f;
    /** Extra path cost for each cell a leap reaches beyond {@link #MIN_LEAP}. */
    private static final float LEAP_MALUS_PER_EXTRA_CELL = 3.0f;

    /** Clearance the leap arc needs above the body's height. */
    private static final double ARC_HEADROOM = 1.26;

    /**
     * True when the step between two nodes spans two or more cells on either
     * horizontal axis.
     */
    public static boolean isLeap(Node from, Node to) {
        // Ordinary walk steps differ by at most one cell per axis, so two or more marks a leap.
        return Math.abs(to.x - from.x) >= 2 || Math.abs(to.z - from.z) >= 2;
    }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = super.getNeighbors(out, node);
        // Leaps start only from standable nodes; otherwise only the vanilla neighbours are
        // returned.
        if (node.type != PathType.WALKABLE && node.type != PathType.WALKABLE_DOOR && node.type != PathType.RAIL) {
            return count;
        }
        double floorLevel = this.getFloorLevel(new BlockPos(node.x, node.y, node.z));
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // The neighbour array is fixed size; leaps are only added into its spare room.
            if (count >= out.length) break;
            // Shortest reach first.
            for (int reach = MIN_LEAP; reach <= MAX_LEAP && count < out.length; reach++) {
                Node leap = this.findLeap(node, dir, floorLevel, reach);
                if (leap != null && isNeighborValid(leap, node)) {
                    out[count++] = leap;
                }
            }
        }
        return count;
    }

    /**
     * One leap of {@code gap} cells in {@code dir}. Every cell crossed must be open
     * with open air under it and no lava or fire within three blocks down; the landing
     * is found like a walked neighbor, level with the take-off or one block up, and
     * the arc to it must be clear.
     */
    @Nullable
    private Node findLeap(Node from, Direction dir, double floorLevel, int gap) {
        // Checks the cells strictly between take-off and landing, not the landing itself.
        for (int step = 1; step < gap; ++step) {
            int midX = from.x + dir.getStepX() * step;
            int midZ = from.z + dir.getStepZ() * step;
            if (this.getCachedPathType(midX, from.y, midZ) != PathType.OPEN
                    || this.getCachedPathType(midX, from.y - 1, midZ) != PathType.OPEN) {
                return null;
            }
            // Four levels down, from take-off height to three below, may hold no lava or fire.
            for (int dy = 0; dy <= 3; ++dy) {
                PathType on = this.getCachedPathType(midX, from.y - dy, midZ);
                if (on == PathType.LAVA || on == PathType.DAMAGE_FIRE || on == PathType.DANGER_FIRE) {
                    return null;
                }
            }
        }
        int landX = from.x + dir.getStepX() * gap;
        int landZ = from.z + dir.getStepZ() * gap;
        // Tries level landings first, then one block up; findAcceptedNode may itself return a node
        // below.
        Node at = findAcceptedNode(landX, from.y, landZ, 0, floorLevel, dir, from.type);
        if (!usableLanding(at, from)) {
            at = findAcceptedNode(landX, from.y + 1, landZ, 0, floorLevel, dir, from.type);
        }
        if (!usableLanding(at, from)) {
            return null;
        }
        if (!this.clearArc(from, at, floorLevel)) {
            return null;
        }
        // Node objects are shared with plain walking, so the leap is priced on its own copy.
        Node leapNode = new Node(at.x, at.y, at.z);
        leapNode.type = at.type;
        // Priced per cell of gap above the minimum.
        leapNode.costMalus = at.costMalus + LEAP_MALUS + (gap - MIN_LEAP) * LEAP_MALUS_PER_EXTRA_CELL;
        return leapNode;
    }

    /** A walkable, unclosed, non-blocked landing within one block of the take-off height. */
    private static boolean usableLanding(@Nullable Node at, Node from) {
        // A negative malus marks a blocked node in vanilla path types.
        return at != null && at.costMalus >= 0.0f && !at.closed && at.y >= from.y - 1 && at.y <= from.y + 1
                && (at.type == PathType.WALKABLE || at.type == PathType.WALKABLE_DOOR || at.type == PathType.RAIL);
    }

    private boolean clearArc(Node from, Node to, double floorLevel) {
        // Half the mob's width, so the box covers the body along the whole run.
        double inset = this.mob.getBbWidth() / 2.0;
        double fx = from.x + 0.5;
        double fz = from.z + 0.5;
        double tx = to.x + 0.5;
        double tz = to.z + 0.5;
        // Pull the far end back from the landing centre so the box stops short of
        // the landing cell's edge instead of testing the bank itself.
        double nearNeed = 0.5 + inset;
        double runLength = Math.sqrt((tx - fx) * (tx - fx) + (tz - fz) * (tz - fz));
        // For a 3-cell leap with a 0.6-wide mob the far end pulls back 0.8 of 3.0, leaving 2.2 of
        // run.
        if (runLength > nearNeed) {
            tx -= (tx - fx) / runLength * nearNeed;
            tz -= (tz - fz) / runLength * nearNeed;
        }
        // Starts just above the floor so the take-off ground itself does not count as a collision.
        AABB arcBox = new AABB(Math.min(fx, tx) - inset, floorLevel + 0.01, Math.min(fz, tz) - inset,
                Math.max(fx, tx) + inset, floorLevel + this.mob.getBbHeight() + ARC_HEADROOM,
                Math.max(fz, tz) + inset);
        return this.currentContext.level().noCollision(this.mob, arcBox);
    }
}
