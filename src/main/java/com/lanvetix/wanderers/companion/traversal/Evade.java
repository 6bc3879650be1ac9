package com.lanvetix.wanderers.companion.traversal;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.HarleyPairs;
import com.lanvetix.wanderers.companion.combat.Threat;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Dodges: sidesteps, back-steps, vaults over a close foe, and a counter when attacked from behind.
 */
public final class Evade {

    private Evade() {
    }

    /**
     * Incoming projectile watch (every other tick): a hostile projectile on a collision course
     * triggers a sideways dodge. Only when she fights as herself.
     */
    public static void watchProjectiles(CompanionEntity self) {
        // Runs only on even ticks; every check below works in per-tick velocities.
        if (self.tickCount % 2 != 0 || !HarleyKit.fightsAsHerself(self) || !self.traversal().canEvade()) {
            return;
        }
        // If her current move can't be cancelled, a dodge costs a free evade.
        boolean committed = !HarleyKit.cancellable(self);
        // A dodge from a committed move needs a free evade; with none left, projectiles are
        // ignored.
        if (committed && HarleyKit.freeEvades(self) <= 0) {
            return;
        }
        for (Projectile p : self.level().getEntitiesOfClass(Projectile.class,
                self.getBoundingBox().inflate(10.0))) {
            // && binds tighter than ||, so unowned projectiles are never skipped by the owner
            // test.
            if (p.onGround() || p.getOwner() == self || self.getOwner() != null && p.getOwner() == self.getOwner()
                    || p.getOwner() != null && !Threat.isFoeOf(self, p.getOwner())) {
                continue; // own, her owner's, or a non-foe's projectile
            }
            Vec3 v = p.getDeltaMovement();
            double v2 = v.lengthSqr();
            // 0.04 is 0.2 blocks per tick squared.
            if (v2 < 0.04) {
                continue; // too slow to matter
            }
            // r runs from the projectile to her mid-body, so closeness is judged against her
            // centre height.
            Vec3 r = self.position().add(0.0, self.getBbHeight() * 0.5, 0.0).subtract(p.position());
            // tHit is the tick of closest approach along the straight flight line. For example,
            // r·v = 12 with v² = 4 gives 3 ticks.
            double tHit = r.dot(v) / v2;
            if (tHit < 0.0 || tHit > 8.0) {
                continue; // moving away, or more than 8 ticks off
            }
            Vec3 miss = r.subtract(v.scale(tHit));
            if (miss.length() > 1.0) {
                continue; // closest approach misses her
            }
            // yaw facing back along the shot
            float faceShot = (float) (Mth.atan2(-v.z, -v.x) * (180.0D / Math.PI)) - 90.0F;
            // The free evade is spent only once a real threat is found. Only the first threatening
            // projectile is handled this call.
            if (committed && !HarleyKit.useFreeEvade(self)) {
                return;
            }
            // left first or right, on the toss
            for (TraversalPose side : self.getRandom().nextBoolean()
                    ? new TraversalPose[] { TraversalPose.EVADE_LEFT, TraversalPose.EVADE_RIGHT,
                        TraversalPose.EVADE_SHORT_LEFT, TraversalPose.EVADE_SHORT_RIGHT }
                    : new TraversalPose[] { TraversalPose.EVADE_RIGHT, TraversalPose.EVADE_LEFT,
                        TraversalPose.EVADE_SHORT_RIGHT, TraversalPose.EVADE_SHORT_LEFT }) {
                if (self.traversal().evadePathClear(side, faceShot)) {
                    HarleyKit.interrupt(self);
                    self.traversal().startEvade(side, faceShot, null);
                    return;
                }
            }
            if (committed) {
                HarleyKit.refundFreeEvade(self);
            }
            return;
        }
    }

    /** Whether this companion's profile can evade: traversal enabled and an evade_back clip present. */
    public static boolean handles(CompanionEntity self) {
        return self.traversal().enabled()
            && TraversalClips.of(self.getProfileId()).has("evade_back");
    }

    /**
     * Evade a threat: try a counter first (not against projectiles), then a counter dodge when
     * attacked from behind, sometimes a vault over a close foe, otherwise a random clear back or side
     * step. A spent free evade is refunded if nothing could be done.
     */
    public static boolean tryEvade(CompanionEntity self, Entity threat, @Nullable LivingEntity counter) {
        Traversal t = self.traversal();
        // A counter is tried even when evading is not possible right now.
        if (!(threat instanceof Projectile) && HarleyKit.tryCounter(self, threat)) {
            return true;
        }
        if (!t.canEvade()) {
            return false;
        }
        // A move that can't be cancelled may only be broken off by spending a free evade.
        boolean spent = false;
        // Spent before any pose is checked; the refund at the end returns it if no step proves
        // clear.
        if (!HarleyKit.cancellable(self)) {
            if (!HarleyKit.useFreeEvade(self)) {
                return false;
            }
            spent = true;
        }
        Vec3 me = self.position();
        Vec3 to = threat.position().subtract(me);
        Vec3 flat = new Vec3(to.x, 0.0, to.z);
        // yaw facing the threat (her own yaw if it's right on top of her)
        float faceThreat = flat.lengthSqr() < 1.0e-4
            ? self.getYRot() : (float) (Mth.atan2(flat.z, flat.x) * (180.0D / Math.PI)) - 90.0F;
        // Beyond 120° between her body facing and the threat, she treats the attack as coming from
        // behind.
        float off = Math.abs(Mth.wrapDegrees(faceThreat - self.yBodyRot));
        float facing = self.yBodyRot;
        // attacked from behind → counter dodge, in her current facing
        if (off > 120.0F && counter != null && counter.isAlive() && counter.distanceTo(self) < 3.5F
                && t.evadePathClear(TraversalPose.DODGE_ATTACK_BACK, facing)) {
            HarleyKit.interrupt(self);
            HarleyKit.jackOnEvade(self, me);
            return t.startEvade(TraversalPose.DODGE_ATTACK_BACK, facing, counter);
        }
        List<TraversalPose> options = new ArrayList<>();
        double dist = flat.length();
        // a close living foe: one time in three, vault clean over them
        if (dist < 2.8 && threat instanceof LivingEntity
                && self.getRandom().nextInt(3) == 0
                && t.evadePathClear(TraversalPose.EVADE_OVER, faceThreat)) {
            HarleyKit.interrupt(self);
            HarleyKit.jackOnEvade(self, me);
            boolean over = t.startEvade(TraversalPose.EVADE_OVER, faceThreat, null);
            if (over && threat instanceof LivingEntity vaulted) {
                HarleyPairs.start(self, "evade_over", vaulted);
            }
            return over;
        }
        // full steps back or sideways first, short side steps only if none is clear
        for (TraversalPose p : new TraversalPose[] {
                TraversalPose.EVADE_BACK, TraversalPose.EVADE_LEFT, TraversalPose.EVADE_RIGHT }) {
            if (t.evadePathClear(p, faceThreat)) {
                options.add(p);
            }
        }
        if (options.isEmpty()) {
            for (TraversalPose p : new TraversalPose[] {
                    TraversalPose.EVADE_SHORT_LEFT, TraversalPose.EVADE_SHORT_RIGHT }) {
                if (t.evadePathClear(p, faceThreat)) {
                    options.add(p);
                }
            }
        }
        // nowhere to step: a close living foe can still be vaulted
        if (options.isEmpty() && dist < 2.8 && threat instanceof LivingEntity
                && t.evadePathClear(TraversalPose.EVADE_OVER, faceThreat)) {
            options.add(TraversalPose.EVADE_OVER);
        }
        if (options.isEmpty()) {
            if (spent) {
                HarleyKit.refundFreeEvade(self);
            }
            return false; // boxed in
        }
        HarleyKit.interrupt(self);
        HarleyKit.jackOnEvade(self, me);
        // Picks uniformly among the clear options, all facing the threat.
        return t.startEvade(options.get(self.getRandom().nextInt(options.size())), faceThreat, null);
    }
}
