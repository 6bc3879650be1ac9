// Stand-in for Minecraft's net.minecraft.world.level.Explosion, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** An explosion: where, how big, and who set it off (entities may ignore it). */
public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level; this.source = source; this.center = new Vec3(x, y, z); this.radius = radius;
    }

    public Vec3 center() { return center; }
    public float radius() { return radius; }
    @Nullable public Entity getDirectSourceEntity() { return source; }
}
