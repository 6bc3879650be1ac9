package com.lanvetix.wanderers.companion.ai;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers who she is looking <em>at</em>, not just the angle of it.
 *
 * <p>{@link #focus} answers "who does she mean": the entity named in the
 * latest {@code setLookAt}, or the living entity standing exactly at the
 * aimed point. A subject is held for {@link #HOLD_TICKS} ticks after it was
 * last looked at.
 */
public class FocusLookControl extends LookControl {

    @Nullable
    private Entity named;
    @Nullable
    private LivingEntity resolved;
    /**
     * NaN never equals itself, so the first lookup is never mistaken for a remembered miss.
     */
    private double missX = Double.NaN;
    private double missZ = Double.NaN;

    /** Ticks a look keeps its subject after the last look at it. */
    private static final int HOLD_TICKS = 10;
    private int lastSetTick = -1000;

    @Nullable
    private LivingEntity held;
    private int heldSince = -1000;

    public FocusLookControl(Mob mob) {
        super(mob);
    }

    @Override
    public void setLookAt(Entity target) {
        // Naming an entity does not update lastSetTick, so focus resolves only on ticks that set a
        // point. The entity overloads in LookControl may forward to the point overload, which does
        // set it.
        super.setLookAt(target);
        named = target;
    }

    @Override
    public void setLookAt(Entity target, float maxYaw, float pitch) {
        super.setLookAt(target, maxYaw, pitch);
        named = target;
    }

    @Override
    public void setLookAt(double x, double y, double z, float maxYaw, float pitch) {
        super.setLookAt(x, y, z, maxYaw, pitch);
        named = null;
        lastSetTick = mob.tickCount;
    }

    /** Who she meant to look at recently, or null when she meant no one. */
    @Nullable
    public LivingEntity focus() {
        int tick = mob.tickCount;
        // A look counts only if it was set on this same tick. Otherwise the held subject simply
        // ages.
        if (lastSetTick == tick) {
            Entity on = named != null ? named : atWantedPoint();
            if (on instanceof LivingEntity living && counts(living)) {
                held = living;
                heldSince = tick;
            }
        }
        // A subject is dropped after HOLD_TICKS without a fresh look, or as soon as it dies, is
        // removed, or becomes excluded.
        if (held != null && (tick - heldSince > HOLD_TICKS || !counts(held))) {
            held = null;
        }
        return held;
    }

    @Nullable
    private LivingEntity atWantedPoint() {
        // The cached entity is reused while it still stands exactly on the aimed X and Z.
        if (resolved != null && standsAt(resolved)) return resolved;
        // A point we already found nobody at: do not search for them again.
        if (wantedX == missX && wantedZ == missZ) return null;
        // A thin column three blocks up and down from the aimed point.
        net.minecraft.world.phys.AABB column = new net.minecraft.world.phys.AABB(
            wantedX - 0.01, wantedY - 3, wantedZ - 0.01,
            wantedX + 0.01, wantedY + 3, wantedZ + 0.01
        );
        java.util.List<LivingEntity> there = mob.level().getEntitiesOfClass(
            LivingEntity.class, column, living -> living != mob && standsAt(living)
        );
        resolved = there.isEmpty() ? null : there.get(0);
        if (resolved == null) {
            missX = wantedX;
            missZ = wantedZ;
        }
        return resolved;
    }

    private boolean standsAt(LivingEntity living) {
        // The tolerance of 1e-4 means only an aim taken from that entity's own position matches,
        // not an aim merely near it.
        return Math.abs(living.getX() - wantedX) < 1.0E-4
            && Math.abs(living.getZ() - wantedZ) < 1.0E-4;
    }

    private boolean counts(LivingEntity living) {
        return living != mob
            && living.isAlive()
            && !living.isRemoved()
            && !living.isSpectator()
            && !(living instanceof net.minecraft.world.entity.decoration.ArmorStand);
    }
}
