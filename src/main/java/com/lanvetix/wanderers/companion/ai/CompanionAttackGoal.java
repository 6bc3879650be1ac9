package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.ColumbinaCharged;
import com.lanvetix.wanderers.companion.party.PartyFormation;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The companion's basic-attack fight: it closes to the basic-attack range,
 * faces its target, and delivers the basic-attack combo at fixed animation
 * frames on its basic cadence. Kiting companions back off while on cooldown.
 *
 * The hit frames and timing are read from the companion's kit.
 */
public class CompanionAttackGoal extends Goal {
    private final CompanionEntity companion;
    private LivingEntity target;
    /** Per-attack combo shape, re-read from the kit each swing. */
    private int[] hitTicks = new int[]{5, 18, 40};
    /**
     * These defaults are replaced with the kit's values whenever a swing starts.
     */
    private int comboTicks = 67;

    /**
     * At 0 or above, this counts the ticks since the current swing began.
     */
    private int comboTick = -1;   // animation clock, -1 = idle
    /**
     * Index into hitTicks of the next frame that has not fired yet.
     */
    private int nextHit = 0;
    /**
     * This counts down only while no combo is running.
     */
    private int cooldown = 0;
    private int repathCooldown = 0;
    private static final int REPATH_INTERVAL = 10;
    private static final int COVER_TRIES = 4;

    public CompanionAttackGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean valid(LivingEntity t) {
        return t != null && t.isAlive()
                && t != companion.getOwner()
                && companion.getAttackPolicy() != AttackPolicy.PASSIVE
                && !companion.isInteracting()
                && !companion.isCasting()
                // Guard bubble: while guarding an ally, only fight foes near them.
                && inGuardReach(t);
    }

    /** Whether the target lies within the guarded ally's bubble: tether plus her own reach. */
    private boolean inGuardReach(LivingEntity t) {
        LivingEntity guarded = companion.guardedAlly();
        if (guarded == null) return true;
        // 6-block tether plus her striking reach plus a little slack.
        double cap = 6.0 + companion.basicAttackRange() + 2.0;
        return guarded.distanceToSqr(t) <= cap * cap;
    }

    @Override
    public boolean canUse() {
        if (companion.isFlying()) return false;
        // Melee fighters are handled elsewhere.
        if (companion.isMeleeFighter()) return false;
        LivingEntity t = companion.getTarget();
        if (!companion.isRecruited() || !valid(t)) return false;
        target = t;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (companion.isFlying()) return false;
        // A running charged attack keeps the goal alive until it ends.
        if (ColumbinaCharged.isActive(companion)) return true;
        if (companion.isCasting()) return false;
        // While a combo runs, the goal continues even if the target has become invalid, so the
        // swing finishes.
        return comboTick >= 0 || valid(companion.getTarget());
    }

    @Override
    public void start() {
        target = companion.getTarget();
    }

    @Override
    public void stop() {
        target = null;
        // The cooldown is deliberately not reset, so it carries over when the goal restarts.
        comboTick = -1;
        nextHit = 0;
        repathCooldown = 0;
        companion.getNavigation().stop();
    }

    /**
     * (Re)paths to a firing position at 80 % of her reach. While guarding an
     * ally, the stand is clamped horizontally to 6 blocks from that ally.
     */
    private void approach(LivingEntity t) {
        // Path requests are throttled to one every REPATH_INTERVAL ticks, and tick() counts this
        // down.
        if (repathCooldown > 0) return;
        repathCooldown = REPATH_INTERVAL;
        Vec3 stand = PartyFormation.combatStand(companion, t,
                companion.basicAttackRange() * 0.8);
        LivingEntity guarded = companion.guardedAlly();
        if (guarded != null) {
            // Never step beyond the tether around the guarded ally.
            Vec3 guardPos = guarded.position();
            Vec3 fromGuard = stand.subtract(guardPos);
            // Only horizontal distance is clamped, and height is taken from the ally. For example,
            // a stand 8 blocks out is scaled by 0.75 to 6 blocks.
            double len = Math.sqrt(fromGuard.x * fromGuard.x + fromGuard.z * fromGuard.z);
            if (len > 6.0) {
                double k = 6.0 / len;
                stand = new Vec3(guardPos.x + fromGuard.x * k, guardPos.y,
                        guardPos.z + fromGuard.z * k);
            }
            companion.getNavigation().moveTo(stand.x, stand.y, stand.z, 1.1);
            return;
        }
        // If no path reaches the stand, she paths straight at the target. The guarded branch has
        // no such fallback.
        if (!companion.getNavigation().moveTo(stand.x, stand.y, stand.z, 1.1)) {
            companion.getNavigation().moveTo(t, 1.1);
        }
    }

    /**
     * Where a kiting companion backs off to. While guarding an ally she moves to
     * 3 blocks behind that ally, opposite the foe. Otherwise she samples a few
     * positions away from the foe, preferring one whose view of the foe is
     * blocked, else the first one found.
     */
    private Vec3 coverOrRetreat(LivingEntity t) {
        LivingEntity guarded = companion.guardedAlly();
        if (guarded != null) {
            Vec3 dir = guarded.position().subtract(t.position());
            double norm = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
            // If the foe stands almost on top of the ally, the direction is undefined, so she
            // samples open ground instead.
            if (norm > 0.1) {
                return guarded.position().add(dir.x / norm * 3.0, 0.0, dir.z / norm * 3.0);
            }
        }
        Vec3 open = null;
        for (int i = 0; i < COVER_TRIES; i++) {
            // Samples up to 10 blocks horizontally and 5 vertically away from the foe. It may
            // return null.
            Vec3 candidate = DefaultRandomPos.getPosAway(companion, 10, 5, t.position());
            if (candidate == null) continue;
            if (open == null) open = candidate;
            if (blocksSight(candidate, t)) return candidate;
        }
        // Returns null when every sample failed, and the caller then skips the move.
        return open;
    }

    private boolean blocksSight(Vec3 pos, LivingEntity t) {
        Vec3 eyes = pos.add(0, companion.getEyeHeight(), 0);
        HitResult hit = companion.level().clip(new ClipContext(
                eyes, t.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, companion));
        // Any block collider on the ray from her eyes at pos to the foe's eyes counts as cover.
        // Fluids are ignored.
        return hit.getType() == HitResult.Type.BLOCK;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // The charged attack handles facing and motion itself.
        if (ColumbinaCharged.isActive(companion)) {
            // The combo clock keeps running while the charge plays out.
            if (comboTick >= 0) comboTick++;
            return;
        }
        // Once a combo starts, keep swinging the snapshotted target to the end.
        LivingEntity t = comboTick >= 0 ? target : companion.getTarget();
        if (t == null) return;
        target = t;

        companion.getLookControl().setLookAt(t, 30f, 30f);

        double distSqr = companion.distanceToSqr(t);
        double rangeSqr = companion.basicAttackRange() * companion.basicAttackRange();

        if (comboTick >= 0) {
            // Mid-combo: face and strike at the fixed frames, never move.
            companion.getNavigation().stop();
            companion.lockAttackFacing(t);
            comboTick++;
            // A while loop fires every frame already due, including duplicate frames or a frame of
            // 0.
            while (nextHit < hitTicks.length && comboTick >= hitTicks[nextHit]) {
                // The 1.5 factor on the squared range allows about 1.22 times her reach. An
                // out-of-range or hidden target still consumes the frame.
                if (companion.distanceToSqr(t) <= rangeSqr * 1.5 && companion.hasLineOfSight(t)) {
                    companion.fireBasicProjectile(t, nextHit);
                }
                // Recoiling attacks push on each blow except the last one
                // (a single-hit attack always pushes).
                if (companion.basicAttackRecoils()
                        && (hitTicks.length == 1 || nextHit < hitTicks.length - 1)) {
                    companion.applyAttackRecoil(t);
                }
                nextHit++;
            }
            if (comboTick >= comboTicks) {
                comboTick = -1;
                nextHit = 0;
                // The cadence is the full attack-to-attack interval; the
                // animation took comboTicks of it.
                cooldown = Math.max(0, companion.basicAttackCadenceTicks() - comboTicks);
            }
            return;
        }

        if (cooldown > 0) cooldown--;

        double kiteBand = companion.combatKiteRange();
        boolean seesTarget = companion.hasLineOfSight(t);
        if (repathCooldown > 0) repathCooldown--;
        // Strayed more than 9 blocks from the guarded ally: go back first.
        LivingEntity guardedNow = companion.guardedAlly();
        boolean leashTaut = guardedNow != null
                && companion.distanceToSqr(guardedNow) > 81.0;
        if (distSqr > rangeSqr || !seesTarget || leashTaut) {
            approach(t);
        } else if (kiteBand > 0 && cooldown > 0 && distSqr < kiteBand * kiteBand) {
            // Kiting on cooldown inside the band: back off, picking a new spot
            // only once the previous walk has finished.
            if (companion.getNavigation().isDone()) {
                Vec3 retreat = coverOrRetreat(t);
                if (retreat != null) {
                    companion.getNavigation().moveTo(
                            retreat.x, retreat.y, retreat.z, 1.15);
                }
            }
        } else {
            companion.getNavigation().stop();
            // Off cooldown with a visible target: try the charged attack first.
            if (cooldown <= 0 && companion.hasLineOfSight(t)
                    && ColumbinaCharged.tryStart(companion, t)) {
                // With no hit frames, the clock fires no basic projectiles. Its 109-tick length
                // only sets when the combo ends and the cooldown begins.
                hitTicks = new int[0];
                comboTicks = 109;
                comboTick = 0;
                nextHit = 0;
            } else if (cooldown <= 0 && companion.hasLineOfSight(t)) {
                // A swing needs an actual clear shot. Start the basic attack.
                hitTicks = companion.basicAttackHitFrames();
                comboTicks = companion.basicAttackComboTicks();
                companion.startBasicAttack();
                comboTick = 0;
                nextHit = 0;
            }
        }
    }
}
