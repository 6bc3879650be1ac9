// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** One cell of a path search: position, kind, extra cost, and the A* bookkeeping. */
public class Node {
    public final int x, y, z;
    public PathType type = PathType.BLOCKED;
    public float costMalus;
    public boolean closed;
    public float g, h, f, walkedDistance;
    public Node cameFrom;
    /**
     * Open-set membership is a flag here; Minecraft's Node keeps a heap index instead.
     */
    boolean inOpenSet;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public float distanceTo(Node o) { float dx = o.x - x, dy = o.y - y, dz = o.z - z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
    public float distanceTo(BlockPos p) { float dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
    public float distanceManhattan(BlockPos p) { return Math.abs(p.getX() - x) + Math.abs(p.getY() - y) + Math.abs(p.getZ() - z); }
    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    @Override public int hashCode() { return Long.hashCode(BlockPos.asLong(x, y, z)); }
    @Override public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
