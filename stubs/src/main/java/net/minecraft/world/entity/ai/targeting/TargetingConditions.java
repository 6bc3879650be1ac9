// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions, written from the mod's calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

/** Rules for whether one entity may target another: range, line of sight, attackability, a custom test. */
public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public TargetingConditions range(double range) { this.range = range; return this; }

    public TargetingConditions ignoreLineOfSight() { this.checkLineOfSight = false; return this; }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) { this.selector = selector; return this; }

    public boolean test(@Nullable LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        // With no looker, Minecraft also rejects combat targets on peaceful difficulty; this stub
        // does not.
        if (looker == null) return !isCombat || target.canBeSeenAsEnemy();
        if (isCombat && (!looker.canAttack(target) || !looker.canAttackType(target.getType()) || looker.isAlliedTo(target))) return false;
        if (range > 0.0) {
            // Always scaled by visibility here; Minecraft can switch that scaling off.
            double r = Math.max(range * target.getVisibilityPercent(looker), 2.0);
            if (looker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > r * r) return false;
        }
        if (checkLineOfSight && looker instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        return true;
    }
}
