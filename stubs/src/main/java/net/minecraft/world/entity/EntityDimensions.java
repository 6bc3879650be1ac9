// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Width, height and eye height of an entity's hitbox. */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    /**
     * Unlike Minecraft's record, this one carries no attachment points, so scaling changes only
     * width, height and eye height.
     */
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }

    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }

    public EntityDimensions scale(float factor) { return scale(factor, factor); }

    public EntityDimensions scale(float w, float h) {
        if (fixed || (w == 1.0F && h == 1.0F)) return this;
        return new EntityDimensions(width * w, height * h, eyeHeight * h, false);
    }

    public EntityDimensions withEyeHeight(float eye) { return new EntityDimensions(width, height, eye, fixed); }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        float r = width / 2.0F;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
}
