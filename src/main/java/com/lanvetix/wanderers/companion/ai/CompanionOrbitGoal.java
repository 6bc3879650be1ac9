package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.MoonOrb;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * While flying, circle the target (or the guarded ally) a fixed distance out and a fixed height up,
 * and loose a ring of Moon Orbs at the target every cycle.
 */
public class CompanionOrbitGoal extends Goal {

    /** The flight ring radius around the target. */
    private static final double RADIUS = 7.0;
    /** Tighter ring radius when circling a guarded ally. */
    private static final double GUARD_ORBIT = 4.0;
    /** Height above the circled entity. */
    private static final double HEIGHT = 3.5;
    /** How many degrees round the ring he aims ahead of his own position. */
    private static final double LEAD = 70.0;
    /** Ticks between loosed orbs within one ring. */
    private static final int ORB_GAP = 9;
    /** Orbs per ring before any orb_count bonus. */
    private static final int BASE_ORBS = 3;
    /** Upper limit of orbs per ring. */
    private static final int MAX_ORBS = 6;
    /** Ticks of cooldown between rings before any orb_cooldown bonus. */
    private static final int BASE_COOLDOWN = 160;
    /**
     * Floor for the ring cooldown. With an orb_cooldown of 5 s, 160 − 100 = 60 is raised to 80.
     */
    private static final int MIN_COOLDOWN = 80;
    /** Share of ATK × AP each orb deals. */
    private static final double ORB_SHARE = 0.5;
    /** Where the orb forms: this far round himself, this high. */
    private static final double GATHER_RADIUS = 1.2;
    private static final double GATHER_HEIGHT = 1.6;

    private final CompanionEntity companion;
    private LivingEntity target;
    private double angle;
    private double clockwise = 1.0;
    private int cycle;

    public CompanionOrbitGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only while flying and not in the middle of launching.
        if (!companion.isFlying() || companion.isLaunching()) return false;
        // canUse stores the target as it checks. canContinueToUse calls canUse, so the target is
        // re-read on every check.
        target = companion.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        // Start the circle from his current bearing to the target.
        Vec3 from = companion.position().subtract(target.position());
        // Bearing from +X toward +Z, the same as atan2(rel.z, rel.x) in tick, so the first tick
        // carries on without a jump.
        this.angle = Math.toDegrees(Math.atan2(from.z, from.x));
        companion.setOrbiting(true);
        // The direction is picked at random once per engagement and kept until the goal stops.
        this.clockwise = companion.getRandom().nextBoolean() ? 1.0 : -1.0;
        this.cycle = 0;
    }

    @Override
    public void stop() {
        companion.setOrbiting(false);
        this.target = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (target == null) return;
        // Circle the guarded ally if there is one, otherwise the target.
        LivingEntity ally = companion.guardedAlly();
        LivingEntity centre = ally != null ? ally : target;
        Vec3 rel = companion.position().subtract(centre.position());
        double flat = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
        // Straight on top of the centre -- hold whatever heading he had rather than snapping to zero.
        double here = flat < 1.0E-3 ? Math.toRadians(angle) : Math.atan2(rel.z, rel.x);
        angle = Math.toDegrees(here);

        // Fly toward a point LEAD degrees ahead on the ring.
        double ahead = here + Math.toRadians(LEAD) * clockwise;
        // With clockwise = −1, the aim point trails by 70° instead, so he circles the other way.
        double radius = ally != null ? GUARD_ORBIT : RADIUS;
        companion.setFlightTarget(new Vec3(
                centre.getX() + Math.cos(ahead) * radius,
                centre.getY() + HEIGHT,
                centre.getZ() + Math.sin(ahead) * radius));
        companion.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // The orb_count bonus is cut to a whole number. A bonus of 1.7 gives 3 + 1 = 4 orbs, and
        // the total never goes above 6.
        int orbs = Math.min(MAX_ORBS, BASE_ORBS + (int) companion.abilityParam("basic_attack", "orb_count"));

        // Loose one orb every ORB_GAP ticks until the ring is complete.
        if (cycle < orbs * ORB_GAP && cycle % ORB_GAP == 0) {
            // Orbs go out on cycle 0, 9, 18 and so on, each with index 0 to orbs − 1.
            loose(cycle / ORB_GAP, orbs);
        }

        // Cooldown after the ring, shortened by orb_cooldown (seconds) down to MIN_COOLDOWN.
        int cooldown = (int) Math.max(MIN_COOLDOWN,
                BASE_COOLDOWN - companion.abilityParam("basic_attack", "orb_cooldown") * 20.0);
        // With 3 orbs and no bonus, a full cycle is 27 + 160 = 187 ticks. The cooldown is
        // recomputed every tick, so a bonus change shows up mid-cycle.
        if (++cycle >= orbs * ORB_GAP + cooldown) cycle = 0;
    }

    /**
     * Spawns one Moon Orb of the ring beside the companion and sends it at his target.
     */
    private void loose(int index, int total) {
        if (target == null) return;

        StatBlock stats = companion.computeStats();

        // ATK 10 and AP 1.2 give 10 × 1.2 × 0.5 = 6 before the bonus.
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER) * ORB_SHARE;
        // orb_power bonus, capped at +35%.
        dmg *= 1.0 + Math.min(0.35, companion.abilityParam("basic_attack", "orb_power"));
        // Crit is rolled per orb, so one ring can mix crits and normal hits.
        if (stats.canCrit() && companion.getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }

        // Stagger the throw round the ring so a volley fans out rather than stacking on one point.
        double a = Math.toRadians(angle + index * (360.0 / Math.max(1, total)));
        // The spacing step is 360 / total degrees, 90° for 4 orbs. Each orb forms 1.2 blocks out
        // and 1.6 above his feet.
        Vec3 at = companion.position().add(Math.cos(a) * GATHER_RADIUS, GATHER_HEIGHT, Math.sin(a) * GATHER_RADIUS);

        MoonOrb orb = new MoonOrb(companion.level(), companion, at, (float) dmg);
        companion.level().addFreshEntity(orb);
        // The orb is added to the level before it is sent.
        orb.send(target);
    }
}
