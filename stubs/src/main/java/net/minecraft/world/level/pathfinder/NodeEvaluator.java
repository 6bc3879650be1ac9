// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Turns cells into nodes for a path search: where a mob starts, and which cells it can step to. */
public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Map<Long, Node> nodes = new HashMap<>();
    protected int entityWidth, entityHeight, entityDepth;
    protected boolean canPassDoors = true, canOpenDoors, canFloat;

    public void prepare(Level level, Mob mob) {
        this.currentContext = new PathfindingContext(level, mob);
        this.mob = mob;
        this.nodes.clear();
        this.entityWidth = (int) Math.floor(mob.getBbWidth() + 1.0f);
        this.entityHeight = (int) Math.floor(mob.getBbHeight() + 1.0f);
        this.entityDepth = entityWidth;
    }
    public void done() {
        this.currentContext = null;
        this.mob = null;
    }

    protected Node getNode(BlockPos p) { return getNode(p.getX(), p.getY(), p.getZ()); }
    protected Node getNode(int x, int y, int z) { return nodes.computeIfAbsent(BlockPos.asLong(x, y, z), k -> new Node(x, y, z)); }

    public abstract Node getStart();
    public abstract Node getTarget(double x, double y, double z);
    public abstract int getNeighbors(Node[] out, Node node);
    /** The kind of the cell at x, y, z for this mob. */
    public abstract PathType getPathType(PathfindingContext ctx, int x, int y, int z);

    public void setCanPassDoors(boolean b) { canPassDoors = b; }
    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public void setCanFloat(boolean b) { canFloat = b; }
    public boolean canPassDoors() { return canPassDoors; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canFloat() { return canFloat; }
}
