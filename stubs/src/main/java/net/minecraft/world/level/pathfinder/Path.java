// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** A found route: its nodes, the one to walk to next, and whether it reaches the target. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }

    /**
     * The next-node index only grows here, one step per call; Minecraft's Path can also set it
     * directly and truncate or replace nodes.
     */
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    @Nullable public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node getNode(int i) { return nodes.get(i); }
    public int getNodeCount() { return nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    @Nullable public Node getPreviousNode() { return nextNodeIndex > 0 ? nodes.get(nextNodeIndex - 1) : null; }
    public BlockPos getNextNodePos() { return getNextNode().asBlockPos(); }
    public BlockPos getNodePos(int i) { return nodes.get(i).asBlockPos(); }
    /** Where the entity's feet stand at node i (cell centre, scaled to its width). */
    public Vec3 getEntityPosAtNode(Entity e, int i) {
        Node n = nodes.get(i);
        double half = (int) (e.getBbWidth() + 1.0f) * 0.5;
        return new Vec3(n.x + half, n.y, n.z + half);
    }
    public Vec3 getNextEntityPos(Entity e) { return getEntityPosAtNode(e, nextNodeIndex); }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }
    public boolean sameAs(@Nullable Path o) {
        if (o == null || o.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) if (!nodes.get(i).equals(o.nodes.get(i))) return false;
        return true;
    }
    @Override public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
