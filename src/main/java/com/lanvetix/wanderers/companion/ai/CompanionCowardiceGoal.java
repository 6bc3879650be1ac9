package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.social.DiscordRegistry;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A coward's reflex when a visible foe is near: she runs, and she cries out
 * for help while pushing the threat onto a protecting companion.
 */
public class CompanionCowardiceGoal extends Goal {

    private final CompanionEntity companion;
    private LivingEntity foe;
    private LivingEntity protector;
    private int repathCooldown;
    private int redirectCooldown;
    /**
     * Long.MIN_VALUE means she has never pleaded, so her first plea always fires.
     */
    private long lastPleaTick = Long.MIN_VALUE;

    private static final double FEAR_RADIUS = 9.0;
    private static final double PROTECTOR_RADIUS = 20.0;
    private static final double FLEE_SPEED = 1.35;
    private static final int REPATH_INTERVAL = 10;
    /** How often she re-polls which ally should be made to defend her. */
    private static final int REDIRECT_INTERVAL = 20;
    private static final int PLEA_COOLDOWN = 140;

    public CompanionCowardiceGoal(CompanionEntity companion) {
        this.companion = companion;
        // There is no LOOK flag, yet tick() still turns her head toward the foe through the look
        // control.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Only foes she can actually see make her flee.
        if (!(companion.isRecruited() && companion.isVisionLocked())) return false;
        foe = nearestFoe();
        return foe != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Keep fleeing while the foe lives and stays within 13 blocks.
        double leash = 169.0; // 13²
        return companion.isVisionLocked() && foe != null && foe.isAlive()
                && companion.distanceToSqr(foe) < leash;
    }

    @Override
    public void start() {
        protector = nearestProtector();
        redirectCooldown = 0;
        repathCooldown = 0;
        companion.setFleeing(true);
        // Calling for help on start gives an immediate plea unless one was made within the last
        // PLEA_COOLDOWN ticks.
        cryForHelp();
    }

    @Override
    public void stop() {
        foe = null;
        protector = null;
        companion.setFleeing(false);
        companion.setSprinting(false);
        companion.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (foe == null) return;
        companion.getLookControl().setLookAt(foe, 30f, 30f);

        // Pre-decrementing from the 0 set in start() makes the first tick re-pick the protector
        // and redirect at once.
        if (--redirectCooldown <= 0) {
            redirectCooldown = REDIRECT_INTERVAL;
            // Re-pick a protector if hers is gone or too far, then point a
            // hostile that is after her at that companion instead.
            if (protector == null || !protector.isAlive()
                    || protector.distanceToSqr(companion) > PROTECTOR_RADIUS * PROTECTOR_RADIUS) {
                protector = nearestProtector();
            }
            if (protector instanceof CompanionEntity ally
                    && foe instanceof Mob hostile && hostile.getTarget() == companion) {
                hostile.setTarget(ally);
                companion.recordWronged(ally);
            }
        }

        cryForHelp();

        // A new destination is chosen only after the last path has finished, and at most once
        // every REPATH_INTERVAL ticks.
        if (--repathCooldown <= 0 && companion.getNavigation().isDone()) {
            repathCooldown = REPATH_INTERVAL;
            Vec3 dest = fleeDestination();
            if (dest != null) {
                companion.setSprinting(true);
                companion.getNavigation().moveTo(dest.x, dest.y, dest.z, FLEE_SPEED);
            } else {
                companion.setSprinting(false);
            }
        }
    }

    /**
     * Where she runs: a hidden spot near her protector (or herself), else behind
     * the protector away from the foe, else simply away from the foe. While
     * already out of the foe's sight she holds her place.
     */
    private Vec3 fleeDestination() {
        if (foe == null) return null;
        if (!companion.hasLineOfSight(foe)) return null; // hidden: hold cover
        Vec3 anchor = (protector != null && protector.isAlive()) ? protector.position() : companion.position();
        Vec3 cover = findCover(anchor);
        if (cover != null) return cover;
        if (protector != null && protector.isAlive()) {
            // 3.5 blocks past the protector, on the side away from the foe.
            Vec3 away = anchor.subtract(foe.position());
            // When the foe stands on the anchor, the direction would be zero and cannot be
            // normalized, so +z is used instead.
            if (away.horizontalDistanceSqr() < 1.0e-4) away = new Vec3(0, 0, 1);
            Vec3 behind = anchor.add(away.normalize().scale(3.5));
            // Already close enough to that spot: stay put.
            if (companion.position().distanceToSqr(behind) < 9.0) return null;
            return behind;
        }
        // This can return null, in which case she stops sprinting and does not move.
        return DefaultRandomPos.getPosAway(companion, 12, 6, foe.position());
    }

    /**
     * A standable spot 2–7 blocks from the anchor with a block between it and
     * the foe, not much closer to the foe than she already is.
     */
    private Vec3 findCover(Vec3 anchor) {
        RandomSource rng = companion.getRandom();
        // Reject spots that would bring her much nearer to the foe.
        double herDistToFoeSqr = companion.distanceToSqr(foe);
        for (int i = 0; i < 12; i++) {
            double angle = rng.nextDouble() * Math.PI * 2.0;
            // Sample distances range from 2 up to 7 blocks from the anchor.
            double dist = 2.0 + rng.nextDouble() * 5.0;
            BlockPos foot = standableNear(
                    anchor.x + Math.cos(angle) * dist,
                    anchor.y,
                    anchor.z + Math.sin(angle) * dist);
            if (foot == null) continue;
            Vec3 spot = new Vec3(foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5);
            // For example, if she is 6 blocks from the foe (36 squared), spots nearer than 18
            // squared, about 4.24 blocks, are rejected.
            if (spot.distanceToSqr(foe.position()) < herDistToFoeSqr * 0.5) continue;
            if (isHiddenAt(spot)) return spot;
        }
        return null;
    }

    /** Hidden = something blocks the ray from her eyes at the spot to the foe's eyes. */
    private boolean isHiddenAt(Vec3 spot) {
        Vec3 eye = spot.add(0.0, companion.getEyeHeight(), 0.0);
        // MISS means the ray reached the foe's eyes unobstructed — seen.
        return companion.level().clip(new ClipContext(
                eye, foe.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                companion)).getType() != HitResult.Type.MISS;
    }

    /** A foot block near (x, y, z), searched from 2 above to 3 below, with solid ground and headroom. */
    private BlockPos standableNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int by = Mth.floor(y);
        Level level = companion.level();
        // The search runs top-down, so the highest standable level in range wins.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos foot = new BlockPos(bx, by + dy, bz);
            // Only air counts as open, so a foot block holding grass or water is rejected.
            if (!level.getBlockState(foot.below()).isAir()
                    && level.getBlockState(foot).isAir()
                    && level.getBlockState(foot.above()).isAir()) {
                return foot;
            }
        }
        return null;
    }

    private LivingEntity nearestFoe() {
        AABB box = companion.getBoundingBox().inflate(FEAR_RADIUS);
        LivingEntity nearest = null, nearestCreeper = null;
        double bestSqr = Double.MAX_VALUE, bestCreeperSqr = Double.MAX_VALUE;
        for (LivingEntity e : companion.level().getEntitiesOfClass(LivingEntity.class, box,
                x -> Threat.isFoeOf(companion, x) && x.isAlive())) {
            // A foe she can't see isn't a threat this tick.
            if (!companion.hasLineOfSight(e)) continue;
            double d = companion.distanceToSqr(e);
            if (d < bestSqr) {
                bestSqr = d;
                nearest = e;
            }
            // The nearest creeper outranks any other foe.
            if (e instanceof Creeper && d < bestCreeperSqr) {
                bestCreeperSqr = d;
                nearestCreeper = e;
            }
        }
        return nearestCreeper != null ? nearestCreeper : nearest;
    }

    /**
     * The ally who should defend her:
     * 1. the owner, if she has the "stay_with_me" flag;
     * 2. otherwise the nearest fighting companion of the same owner, preferring
     *    sturdy ones (TANK / BRUISER / DUELIST / PALADIN) with the
     *    "hide_behind_fighter" flag;
     * 3. null if she has no player owner or no such companion is near.
     */
    private LivingEntity nearestProtector() {
        if (!(companion.getOwner() instanceof Player owner)) return null;
        if (companion.hasBehaviorFlag("stay_with_me")) return owner;
        boolean preferSturdy = companion.hasBehaviorFlag("hide_behind_fighter");
        AABB box = companion.getBoundingBox().inflate(PROTECTOR_RADIUS);
        CompanionEntity nearest = null, nearestSturdy = null;
        double bestSqr = Double.MAX_VALUE, bestSturdySqr = Double.MAX_VALUE;
        for (CompanionEntity ally : companion.level().getEntitiesOfClass(CompanionEntity.class, box,
                c -> c != companion && c.isRecruited() && c.canFight() && owner.equals(c.getOwner()))) {
            double d = companion.distanceToSqr(ally);
            if (d < bestSqr) {
                bestSqr = d;
                nearest = ally;
            }
            if (preferSturdy && isSturdy(ally) && d < bestSturdySqr) {
                bestSturdySqr = d;
                nearestSturdy = ally;
            }
        }
        // A sturdy ally is chosen even if farther away. If there is none, the nearest ally of any
        // role is used.
        return nearestSturdy != null ? nearestSturdy : nearest;
    }

    private static boolean isSturdy(CompanionEntity ally) {
        ResourceLocation profileId = ResourceLocation.parse(ally.getProfileId());
        CombatRole role = CompanionClassification.of(profileId).role();
        return role == CombatRole.TANK
                || role == CombatRole.BRUISER
                || role == CombatRole.DUELIST
                || role == CombatRole.PALADIN;
    }

    /** Call for help: a spoken plea, also shown to the owner. */
    private void cryForHelp() {
        long now = companion.level().getGameTime();
        // Long.MIN_VALUE marks "never pleaded"; subtracting it would overflow.
        if (lastPleaTick != Long.MIN_VALUE && now - lastPleaTick < PLEA_COOLDOWN) return;
        lastPleaTick = now;

        boolean creeper = foe instanceof Creeper;
        String key = creeper ? "creeper_pleas" : "pleas";
        String line = DiscordRegistry.line(pid(companion), key, companion.getRandom());
        // A missing line skips the plea, but lastPleaTick has already moved, so the cooldown still
        // applies.
        if (line == null) return;

        companion.speak(line);
        if (companion.getOwner() instanceof Player owner) {
            owner.displayClientMessage(
                    PartyBanterEngine.styledLine(pid(companion), line), false);
        }
    }

    private static ResourceLocation pid(CompanionEntity c) {
        return ResourceLocation.parse(c.getProfileId());
    }
}
