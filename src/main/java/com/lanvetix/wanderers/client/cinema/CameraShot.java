package com.lanvetix.wanderers.client.cinema;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * One playing of a {@link CameraPath} on a subject. The path's frame sits under her feet, turned
 * by her body yaw; an anchored shot fixes that frame where she stood when it began.
 */
@OnlyIn(Dist.CLIENT)
public final class CameraShot {

    /** Where the lens is and where it points. fov <= 0 keeps the game's FOV. */
    public record Pose(Vec3 pos, float yaw, float pitch, float fov, float roll) {}

    private final CameraPath path;
    private final Entity subject;
    private final boolean anchored;
    private final Vec3 anchor;
    private final float anchorYaw;
    private final long startTick;

    public CameraShot(CameraPath path, Entity subject, boolean anchored) {
        this.path = path;
        this.subject = subject;
        this.anchored = anchored;
        this.anchor = subject.position();
        this.anchorYaw = bodyYaw(subject);
        Minecraft mc = Minecraft.getInstance();
        this.startTick = mc.level != null ? mc.level.getGameTime() : 0L;
    }

    public CameraPath path() { return path; }

    /** The subject, or null once she has left the world. */
    @Nullable
    public Entity subject() {
        return subject.isRemoved() ? null : subject;
    }

    public boolean anchored() { return anchored; }

    /** The origin of the shot's frame: where she stood at the start, or where she is now. */
    public Vec3 anchor() {
        return anchored ? anchor : subject.position();
    }

    /** The yaw of the shot's frame. */
    public float frameYaw() {
        return anchored ? anchorYaw : bodyYaw(subject);
    }

    /** Ticks since the shot began. */
    public float time(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0f : (mc.level.getGameTime() - startTick) + partialTick;
    }

    /** The lens pose at this frame, or null when the path has no keys. */
    @Nullable
    public Pose compute(float partialTick) {
        if (path.keys().isEmpty()) return null;
        float t = Math.min(time(partialTick), path.duration());
        Vec3 pos = toWorld(path.pos(t));
        Vec3 look = path.track() != null && CameraPath.TRACK_POINTS.containsKey(path.track())
                ? CameraPath.TRACK_POINTS.get(path.track()).apply(subject, partialTick) : null;
        if (look == null) look = toWorld(path.look(t));
        Vec3 d = look.subtract(pos);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        CameraPath.Key key = path.keyAt(t);
        return new Pose(pos, Mth.wrapDegrees(yaw), pitch, key.fov(), key.roll());
    }

    /** Path frame to world: +x right, +y up, +z forward along the frame's yaw. */
    private Vec3 toWorld(Vec3 local) {
        if (path.world()) return local;
        double r = Math.toRadians(frameYaw());
        double sin = Math.sin(r), cos = Math.cos(r);
        return anchor().add(-cos * local.x - sin * local.z, local.y, -sin * local.x + cos * local.z);
    }

    private static float bodyYaw(Entity e) {
        return e instanceof LivingEntity l ? l.yBodyRot : e.getYRot();
    }
}
