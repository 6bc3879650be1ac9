// Stand-in for Minecraft's net.minecraft.world.level.ClipContext, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** A ray from one point to another and what it stops at. */
public class ClipContext {
    /**
     * Bare constants here; in Minecraft each Block mode supplies a shape and each Fluid mode
     * decides which fluids stop the ray.
     */
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext ctx) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = ctx;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block blockMode() { return block; }
    public Fluid fluidMode() { return fluid; }
    public CollisionContext collisionContext() { return collisionContext; }
}
