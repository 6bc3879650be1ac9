// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/** Walking: step to the four sides, up one block, or down a short fall; doors, water, fire and lava by kind. */
public class WalkNodeEvaluator extends NodeEvaluator {
    /**
     * Every mob falls at most three blocks here; Minecraft uses each mob's own maximum fall
     * distance.
     */
    private static final int MAX_FALL = 3;
    /** Highest floor rise a walking mob takes with a jump. */
    private static final double MAX_JUMP = 1.125;
    private final Map<Long, PathType> typeCache = new HashMap<>();

    @Override public void prepare(Level level, net.minecraft.world.entity.Mob mob) { super.prepare(level, mob); typeCache.clear(); }
    @Override public void done() { typeCache.clear(); super.done(); }

    @Override public Node getStart() {
        BlockPos p = mob.blockPosition();
        while (p.getY() > currentContext.level().getMinBuildHeight() && getCachedPathType(p.getX(), p.getY(), p.getZ()) == PathType.OPEN
                && getCachedPathType(p.getX(), p.getY() - 1, p.getZ()) == PathType.OPEN) p = p.below();
        Node n = getNode(p);
        n.type = getCachedPathType(p.getX(), p.getY(), p.getZ());
        n.costMalus = malus(n.type);
        return n;
    }
    @Override public Node getTarget(double x, double y, double z) { return getNode(BlockPos.containing(x, y, z)); }

    @Override public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        PathType above = getCachedPathType(node.x, node.y + 1, node.z);
        // A one-block rise needs maxUpStep of at least 0.5; Minecraft allows a rise of at least
        // one block whenever the cell above has a non-negative malus.
        int stepUp = above != PathType.BLOCKED && above != PathType.LEAVES && mob.maxUpStep() >= 0.5f ? 1 : 0;
        double floor = getFloorLevel(new BlockPos(node.x, node.y, node.z));
        // Only the four sides are tried; Minecraft's walking evaluator also adds diagonal steps.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Node n = findAcceptedNode(node.x + d.getStepX(), node.y, node.z + d.getStepZ(), stepUp, floor, d, node.type);
            if (isNeighborValid(n, node) && count < out.length) out[count++] = n;
        }
        return count;
    }

    protected boolean isNeighborValid(@Nullable Node neighbor, Node from) { return neighbor != null && !neighbor.closed && neighbor.costMalus >= 0f; }

    /** Top of what the mob would stand on at pos (the block below's collision top). */
    protected double getFloorLevel(BlockPos pos) {
        BlockGetter level = currentContext.level();
        BlockPos below = pos.below();
        // Any fluid triggers the floating floor here; Minecraft's check accepts only water.
        if (!level.getFluidState(pos).isEmpty() && canFloat) return pos.getY() + 0.5;
        VoxelShape s = level.getBlockState(below).getCollisionShape(level, below);
        return below.getY() + (s.isEmpty() ? 0.0 : s.max(Direction.Axis.Y));
    }

    /** The node the mob reaches when moving into x, y, z: there, one block up, or after a short fall; null if none. */
    @Nullable protected Node findAcceptedNode(int x, int y, int z, int verticalDeltaLimit, double nodeFloorLevel, Direction dir, PathType fromType) {
        PathType type = getCachedPathType(x, y, z);
        float malus = malus(type);
        // The jump limit ignores the mob; Minecraft uses the larger of 1.125 and the mob's step
        // height.
        if (getFloorLevel(new BlockPos(x, y, z)) - nodeFloorLevel > MAX_JUMP && type != PathType.BLOCKED) return null;
        if (malus >= 0f && type != PathType.OPEN) return accepted(x, y, z, type, malus);
        if (type == PathType.BLOCKED || type == PathType.LEAVES || type == PathType.FENCE || type == PathType.DOOR_WOOD_CLOSED || type == PathType.DOOR_IRON_CLOSED) {
            if (verticalDeltaLimit > 0) return findAcceptedNode(x, y + 1, z, verticalDeltaLimit - 1, nodeFloorLevel, dir, fromType);
            return null;
        }
        if (type == PathType.OPEN) {
            for (int fall = 1; fall <= MAX_FALL + 1; fall++) {
                int ny = y - fall;
                if (ny < currentContext.level().getMinBuildHeight()) return null;
                PathType t = getCachedPathType(x, ny, z);
                if (t == PathType.OPEN) continue;
                float m = malus(t);
                if (fall > MAX_FALL || m < 0f) return null;
                return accepted(x, ny, z, t, m);
            }
        }
        return null;
    }
    private Node accepted(int x, int y, int z, PathType type, float malus) {
        Node n = getNode(x, y, z);
        n.type = type;
        n.costMalus = Math.max(n.costMalus, malus);
        return n;
    }
    private float malus(PathType t) { return mob.getPathfindingMalus(t); }

    protected PathType getCachedPathType(int x, int y, int z) {
        return typeCache.computeIfAbsent(BlockPos.asLong(x, y, z), k -> getPathType(currentContext, x, y, z));
    }

    /** The mob's cell: every block its body covers must be passable; then the feet cell decides. */
    @Override public PathType getPathType(PathfindingContext ctx, int x, int y, int z) {
        PathType feet = getPathTypeStatic(ctx.level(), new BlockPos(x, y, z));
        // Only the column at x, z is checked; Minecraft also spans the mob's width and depth.
        for (int dy = 1; dy < entityHeight; dy++) {
            PathType t = getPathTypeStatic(ctx.level(), new BlockPos(x, y + dy, z));
            if (t == PathType.BLOCKED || t == PathType.LEAVES || t == PathType.FENCE) return PathType.BLOCKED;
            if (t == PathType.DOOR_WOOD_CLOSED || t == PathType.DOOR_IRON_CLOSED) return t;
        }
        if (feet == PathType.DOOR_OPEN && canPassDoors || feet == PathType.DOOR_WOOD_CLOSED && canOpenDoors) return PathType.WALKABLE_DOOR;
        if (feet == PathType.DOOR_OPEN) return PathType.BLOCKED;
        return feet;
    }

    /** The kind of the block at pos for the mob standing there. */
    public static PathType getPathTypeStatic(net.minecraft.world.entity.Mob mob, BlockPos pos) { return getPathTypeStatic(mob.level(), pos.immutable()); }

    /** One block's kind: solid, open air (walkable with solid ground below), water, lava, fire, doors, leaves. */
    static PathType getPathTypeStatic(BlockGetter level, BlockPos pos) {
        PathType here = cellType(level, pos);
        if (here != PathType.OPEN) return here;
        PathType below = cellType(level, pos.below());
        if (below == PathType.DAMAGE_FIRE || below == PathType.LAVA) return PathType.DAMAGE_FIRE;
        if (below == PathType.BLOCKED || below == PathType.LEAVES || below == PathType.TRAPDOOR) return PathType.WALKABLE;
        return PathType.OPEN;
    }
    private static PathType cellType(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.isAir()) return PathType.OPEN;
        if (s.getFluidState().is(Fluids.WATER)) return PathType.WATER;
        if (s.getFluidState().is(Fluids.LAVA)) return PathType.LAVA;
        // Campfires count even when unlit and soul fire is missing; Minecraft counts only lit
        // campfires and every block in the fire tag.
        if (s.is(Blocks.FIRE) || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE)) return PathType.DAMAGE_FIRE;
        if (s.is(Blocks.POWDER_SNOW)) return PathType.POWDER_SNOW;
        if (s.getBlock() instanceof DoorBlock door) {
            if (s.getValue(DoorBlock.OPEN)) return PathType.DOOR_OPEN;
            return door.type() == BlockSetType.IRON ? PathType.DOOR_IRON_CLOSED : PathType.DOOR_WOOD_CLOSED;
        }
        if (s.getBlock() instanceof TrapDoorBlock) return PathType.TRAPDOOR;
        if (s.getBlock() instanceof LeavesBlock) return PathType.LEAVES;
        return s.getCollisionShape(level, pos).isEmpty() ? PathType.OPEN : PathType.BLOCKED;
    }
}
