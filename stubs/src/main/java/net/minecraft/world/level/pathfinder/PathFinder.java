// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A* over the nodes the evaluator hands out, up to a number of visited nodes. */
public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) { this.nodeEvaluator = nodeEvaluator; this.maxVisitedNodes = maxVisitedNodes; }

    /**
     * The best path from the mob to the nearest of the targets: one that ends within reachRange (Manhattan) of a
     * target, or else the one that gets closest. Null when the mob has no start node.
     */
    @Nullable public Path findPath(Level level, Mob mob, Set<BlockPos> targets, float maxRange, int reachRange, float maxVisitMultiplier) {
        nodeEvaluator.prepare(level, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null || targets.isEmpty()) return null;
            PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
            start.g = 0; start.h = best(start, targets); start.f = start.h; start.walkedDistance = 0;
            open.add(start); start.inOpenSet = true;
            Node closest = start, reached = null;
            int visits = 0, limit = (int) (maxVisitedNodes * maxVisitMultiplier);
            while (!open.isEmpty() && visits++ < limit) {
                Node cur = open.poll();
                cur.inOpenSet = false;
                cur.closed = true;
                for (BlockPos t : targets) if (cur.distanceManhattan(t) <= reachRange) { reached = cur; break; }
                if (reached != null) break;
                if (cur.h < closest.h) closest = cur;
                if (cur.distanceTo(start) >= maxRange) continue;
                int count = nodeEvaluator.getNeighbors(neighbors, cur);
                for (int i = 0; i < count; i++) {
                    Node n = neighbors[i];
                    float step = cur.distanceTo(n);
                    n.walkedDistance = cur.walkedDistance + step;
                    float g = cur.g + step + n.costMalus;
                    if (n.walkedDistance < maxRange && (!n.inOpenSet || g < n.g)) {
                        if (n.inOpenSet) open.remove(n);
                        // The heuristic is the plain distance to the nearest target; Minecraft
                        // scales a neighbour's estimate by 1.5, which favours nodes nearer the
                        // target over shorter paths.
                        n.cameFrom = cur; n.g = g; n.h = best(n, targets); n.f = n.g + n.h;
                        open.add(n); n.inOpenSet = true;
                    }
                }
            }
            Node end = reached != null ? reached : closest;
            BlockPos target = nearest(end, targets);
            List<Node> nodes = new ArrayList<>();
            for (Node n = end; n != null; n = n.cameFrom) nodes.add(0, n);
            return new Path(nodes, target, reached != null);
        } finally {
            nodeEvaluator.done();
        }
    }

    private static float best(Node n, Set<BlockPos> targets) {
        float b = Float.MAX_VALUE;
        for (BlockPos t : targets) b = Math.min(b, n.distanceTo(t));
        return b;
    }
    private static BlockPos nearest(Node n, Set<BlockPos> targets) {
        BlockPos best = null;
        float b = Float.MAX_VALUE;
        for (BlockPos t : targets) { float d = n.distanceTo(t); if (d < b) { b = d; best = t; } }
        return best;
    }
}
