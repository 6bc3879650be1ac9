// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Reads block states by position. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the ray block by block and returns the first face it enters, or a miss at the end. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 1e-9) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? Math.floor(from.x) + 1 - from.x : from.x - Math.floor(from.x)) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? Math.floor(from.y) + 1 - from.y : from.y - Math.floor(from.y)) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? Math.floor(from.z) + 1 - from.z : from.z - Math.floor(from.z)) * tdz;
        // The 4096-step cap belongs to this stub; Minecraft's block traversal runs to the end of
        // the ray without such a limit.
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos, from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx < ty && tx < tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty < tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        // Minecraft gives a miss the nearest direction of from minus to, the reverse of the face
        // chosen here.
        Direction face = Direction.getNearest(d.x, d.y, d.z);
        return BlockHitResult.miss(to, face, BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = switch (ctx.blockMode()) {
            // VISUAL falls back to the collision shape here, whereas Minecraft uses the block's
            // visual shape for that mode.
            case COLLIDER, VISUAL -> state.getCollisionShape(this, pos, ctx.collisionContext());
            case OUTLINE -> state.getShape(this, pos, ctx.collisionContext());
        };
        FluidState fluid = state.getFluidState();
        boolean fluidHit = !fluid.isEmpty() && switch (ctx.fluidMode()) {
            case NONE -> false;
            case ANY -> true;
            case SOURCE_ONLY -> fluid.isSource();
            case WATER -> fluid.is(net.minecraft.world.level.material.Fluids.WATER);
        };
        // Minecraft traces the fluid's own shape, whose height follows its level, and keeps the
        // nearer of the block and fluid hits; this stub treats any matching fluid as a full cube.
        if (fluidHit) shape = Shapes.or(shape, Shapes.block());
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB b : shape.toAabbs()) {
            AABB w = b.move(pos.getX(), pos.getY(), pos.getZ());
            double[] hit = rayBox(from, to, w);
            if (hit != null && hit[0] < bestT) {
                bestT = hit[0];
                Vec3 at = from.lerp(to, hit[0]);
                Direction face = switch ((int) hit[1]) {
                    case 0 -> to.x > from.x ? Direction.WEST : Direction.EAST;
                    case 1 -> to.y > from.y ? Direction.DOWN : Direction.UP;
                    default -> to.z > from.z ? Direction.NORTH : Direction.SOUTH;
                };
                best = new BlockHitResult(at, face, pos, w.contains(from));
            }
        }
        return best;
    }

    /** Slab test: {t of entry (0..1), axis of the entered face}, or null. */
    private static double[] rayBox(Vec3 from, Vec3 to, AABB b) {
        double[] o = {from.x, from.y, from.z}, dd = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
        double tmin = 0, tmax = 1;
        int axis = 0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dd[i]) < 1e-12) { if (o[i] < lo[i] || o[i] > hi[i]) return null; continue; }
            double t1 = (lo[i] - o[i]) / dd[i], t2 = (hi[i] - o[i]) / dd[i];
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            if (t1 > tmin) { tmin = t1; axis = i; }
            tmax = Math.min(tmax, t2);
            if (tmin > tmax) return null;
        }
        return new double[]{tmin, axis};
    }
}
