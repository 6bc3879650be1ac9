package com.lanvetix.wanderers.companion.ai;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.AttackPolicy;
import com.lanvetix.wanderers.companion.CommandMode;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.OwnerPrefs;
import com.lanvetix.wanderers.companion.combat.BattleIq;
import com.lanvetix.wanderers.companion.combat.BattleTactics;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.senses.Senses;
import com.lanvetix.wanderers.companion.social.CombatRole;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * "Who do I fight, and how long do I chase them."
 * <p>
 * Picks targets from what hurts her, what the owner is fighting, what her mates
 * are fighting and nearby hostiles, honours her attack policy, and drops a
 * target once the owner has left the fight and the foe is beyond the leash.
 * Assassins have their own target choice (see {@link #assassinMark}).
 */
public class CompanionTargetGoal extends Goal {

    private final CompanionEntity companion;

    /** Engage radius around her home point while following, for ranged roles. */
    private static final double FOLLOW_ENGAGE_RADIUS = 16.0;
    /** Extra range beyond an anchored command's radius within which a foe may be picked up. */
    private static final double ANCHOR_MARGIN = 8.0;
    /** How far a target may stray from the owner before she disengages (ranged roles). */
    private static final double COMBAT_LEASH = 25.0;
    /**
     * Set when the owner ran off while she was fighting beyond the leash; while set,
     * she picks no new targets until the owner is fighting again or she is hurt.
     */
    private boolean runningWithLeader;

    /** How recently the owner must have struck a foe to count as still fighting. */
    private static final int OWNER_FIGHT_FRESH = 160;
    /** How recently the owner must have struck a mob for her to assist against it. */
    private static final int OWNER_TARGET_FRESH = 200;
    /** How recently a foe must have hit me for it to count as an attacker and not a bystander. */
    private static final int HURT_FRESH = 100;

    public CompanionTargetGoal(CompanionEntity companion) {
        this.companion = companion;
        // Only the TARGET flag is claimed, so this goal runs alongside whatever goal moves her or
        // aims her look.
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    public boolean canUse() {
        if (!companion.isRecruited() || companion.isVisionLocked()) return false;
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return false;
        if (companion.isAuthorityBusy() || companion.isEscaping()) return false;

        // Running with the owner: no new fights, unless something is hurting her.
        updateFlight();
        if (companion.getLastHurtByMob() != null && companion.getLastHurtByMob().isAlive())
            runningWithLeader = false;
        if (runningWithLeader)
            return false;

        // A sneaking owner close by: she does not start a fight on her own.
        LivingEntity current = companion.getTarget();
        // This applies only while she has no target, so a fight already under way carries on while
        // the owner sneaks. 24 * 24 compares squared distances, meaning 24 blocks.
        if (current == null
                && companion.getOwner() instanceof Player leader
                && leader.isShiftKeyDown()
                && companion.distanceToSqr(leader) < 24 * 24) {
            return false;
        }

        // Assassins prey on weakness, not threats.
        LivingEntity mark = assassinMark(current);
        // Marks are checked before urgent threats, so an assassin's mark takes precedence. Outside
        // every fifth tick assassinMark returns null and the later steps decide.
        if (mark != null) {
            companion.setTarget(mark);
            return true;
        }

        // Something hurting her, or a foe at point-blank range.
        LivingEntity threat = urgentThreat(current);
        if (threat != null) {
            companion.setTarget(threat);
            // Setting the hold keeps tick() from revisiting this choice for RETARGET_HOLD ticks.
            retargetHold = RETARGET_HOLD;
            return true;
        }

        // Already fighting an engageable target: only a soft-target thinker takes over here.
        if (current != null && current.isAlive() && isEngageable(current)) {
            // Returning false leaves the existing target untouched. Only a soft-target thinker
            // starts the goal here, so tick() keeps re-evaluating that target.
            return knowsSoftTarget();
        }

        LivingEntity found = pickTarget();
        if (found != null) {
            companion.setTarget(found);
            return true;
        }
        return false;
    }

    public boolean canContinueToUse() {
        LivingEntity t = companion.getTarget();
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE || t == null || !t.isAlive())
            return false;

        // An assassin keeps a marked target within a short range even when it is no longer engageable.
        if (isEngageable(t))
            return true;
        // Weight below 1.0 means a healer, support, caster or ranged foe. Such a mark is kept
        // within 24 blocks even when it has left her reach or the leash, but never once it is a
        // downed companion.
        if (isAssassin() && assassinWeight(t) < 1.0
                && companion.distanceToSqr(t) < 24 * 24
                && !(t instanceof CompanionEntity fallen && fallen.isDowned()))
            return true;

        // The owner ran off while the target is beyond the leash: run with them.
        // (Anchored commands deliberately ignore what the owner is doing.)
        if (!companion.getCommandMode().isAnchored()
                && companion.getOwner() instanceof LivingEntity owner
                && owner.level() == companion.level()
                && !owner.position().closerThan(t.position(), combatLeash()))
            if (hasLeftTheFight(owner))
                runningWithLeader = true;
        // The flag above is set only as a side effect. The goal ends either way, and canUse then
        // refuses new targets until updateFlight or a live attacker clears the flag.
        return false;
    }

    @Override
    public void tick() {
        // The mark check runs before the hold, so an assassin can switch marks even during
        // RETARGET_HOLD.
        LivingEntity mark = assassinMark(companion.getTarget());
        if (mark != null) {
            companion.setTarget(mark);
            return;
        }
        if (retargetHold > 0) {
            retargetHold--;
            return;
        }
        LivingEntity urgent = urgentThreat(companion.getTarget());
        if (urgent != null) {
            companion.setTarget(urgent);
            retargetHold = RETARGET_HOLD;
            return;
        }
        // Soft thinkers return here even when rethink did not switch, so the guardian scan below
        // only ever runs for companions without soft targeting.
        if (rethink() || knowsSoftTarget()) return;

        // Guardians look over the field once a second for a foe closer to an ally.
        if (companion.guardsAllies() && companion.tickCount % 20 == 0) {
            LivingEntity current = companion.getTarget();
            LivingEntity guard = guardTarget(companion.getAttackPolicy() == AttackPolicy.DEFEND);
            if (guard != null && guard != current
                    && (current == null || guardScore(current) - guardScore(guard) > GUARD_SWITCH_MARGIN)) {
                companion.setTarget(guard);
                retargetHold = RETARGET_HOLD;
            }
        }
    }

    // =========================================================
    //  Retargeting
    // =========================================================

    /** How long she keeps a new target before revisiting the choice. */
    private static final int RETARGET_HOLD = 40;

    /** Point-blank range: a foe this close takes priority. */
    private static final double CLOSE = 5.0;
    private int retargetHold = 0;

    /**
     * A foe that needs answering right now: the closest foe within {@link #CLOSE}
     * while she is being hurt, or else whoever hurt her.
     */
    private LivingEntity urgentThreat(LivingEntity current) {
        // The hold suppresses urgent switches too. Inside canUse the hold is normally 0, because
        // stop() resets it.
        if (retargetHold > 0 || companion.getAttackPolicy() == AttackPolicy.PASSIVE) return null;

        LivingEntity hurt = companion.getLastHurtByMob();
        // She counts as bloodied only if a live attacker struck her within HURT_FRESH (100) ticks.
        boolean bloodied = hurt != null && hurt.isAlive()
                && companion.tickCount - companion.getLastHurtByMobTimestamp() < HURT_FRESH;

        // An assassin only reacts to being hurt once her health drops low.
        if (!bloodied) return null;
        // With a max health of 20, an assassin ignores being hurt until her health is 7 or below.
        if (isAssassin() && companion.getHealth() > companion.getMaxHealth() * 0.35F) return null;
        // ...and does not drop a marked target that is still close.
        if (isAssassin() && current != null && current.isAlive()
                && assassinWeight(current) < 1.0
                && companion.distanceToSqr(current) < 24 * 24) return null;
        // ...nor while a mark is in reach.
        if (isAssassin() && assassinMark(null, true) != null) return null;

        // A current target already at point-blank range is kept.
        if (current != null && current.isAlive() && companion.distanceToSqr(current) <= CLOSE * CLOSE) return null;

        LivingEntity best = null;
        double bestSqr = CLOSE * CLOSE;
        // The box is a cube inflated by CLOSE. The strict distance test below trims it to a sphere
        // of radius 5.
        for (LivingEntity foe : companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(CLOSE),
                e -> Threat.isFoeOf(companion, e) && isEngageable(e))) {
            double d = companion.distanceToSqr(foe);
            if (d < bestSqr) { bestSqr = d; best = foe; }
        }
        // No foe close by: turn to whoever hurt her.
        if (best != null) return best == current ? null : best;
        // An attacker that is already the target, or one out of reach or leash, gives no switch.
        if (hurt == current || !isEngageable(hurt)) return null;
        return hurt;
    }

    @Override
    public void stop() {
        // Resetting the hold lets the next canUse react to urgent threats at once.
        companion.setTarget(null);
        retargetHold = 0;
    }

    private LivingEntity pickTarget() {
        AttackPolicy policy = companion.getAttackPolicy();

        // Guardians first take on foes that are on their allies.
        if (companion.guardsAllies()) {
            // Under DEFEND a guardian takes only foes already on her or an ally. Other policies
            // let any foe near an ally qualify.
            LivingEntity guard = guardTarget(policy == AttackPolicy.DEFEND);
            if (guard != null) return guard;
        }

        // 1) ASSIST: what the owner recently hit, or what hit the owner:
        if ((policy == AttackPolicy.DEFEND || policy == AttackPolicy.BOTH)
                && companion.getOwner() instanceof Player owner) {

            // The owner's own strike counts for OWNER_TARGET_FRESH (200) ticks, and never against
            // the owner's own tamed pet.
            LivingEntity ownerWeaponTarget = owner.getLastHurtMob();
            if (ownerWeaponTarget != null
                    && owner.tickCount - owner.getLastHurtMobTimestamp() < OWNER_TARGET_FRESH
                    && !isOwnersPet(ownerWeaponTarget, owner)
                    && isEngageable(ownerWeaponTarget)) {
                return ownerWeaponTarget;
            }
            LivingEntity ownerAttacker = owner.getLastHurtByMob();
            if (ownerAttacker != null && isEngageable(ownerAttacker)) return ownerAttacker;
        }

        // 2) Help the owner's other companions with what they are fighting:
        if (policy != AttackPolicy.PASSIVE) {
            LivingEntity help = mateFight();
            if (help != null) return help;
        }

        // 3) Stealthy: only foes targeting her side:
        if (companion.senses().stealthy()) return spottedBy();

        // 4) Nearest hostile:
        if (policy != AttackPolicy.HOSTILES && policy != AttackPolicy.BOTH) return null;
        return nearestHostile();
    }

    // ---- peer tracking ---------------------------------------------
    /** How far she looks for the owner's other companions. */
    private static final double MATE_FIGHT_RANGE = 32.0;

    /** The owner's other living, recruited, not-downed companions nearby. */
    private List<CompanionEntity> fightingMates() {
        UUID owner = companion.getOwnerUUID();
        if (owner == null) return List.of();
        // The list is empty when she has no owner UUID. That turns off mate assists, soft scoring
        // context and the aMateFights exemption.
        return companion.level().getEntitiesOfClass(CompanionEntity.class,
                companion.getBoundingBox().inflate(MATE_FIGHT_RANGE),
                c -> c != companion && c.isAlive() && !c.isDowned()
                        && c.isRecruited() && owner.equals(c.getOwnerUUID()));
    }

    private LivingEntity mateFight() {
        LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (CompanionEntity mate : fightingMates()) {
            // Both what hurt the mate and what the mate is targeting:
            for (LivingEntity foe : new LivingEntity[]{mate.getLastHurtByMob(), mate.getTarget()}) {
                if (foe == null || !foe.isAlive()) continue;
                if (!Threat.isFoeOf(companion, foe) || !isEngageable(foe)) continue;
                double d = companion.distanceToSqr(foe);
                if (d < bestSqr) { bestSqr = d; best = foe; }
            }
        }
        // With soft targeting, she picks the softest foe in range instead.
        if (best != null && knowsSoftTarget()) {
            LivingEntity soft = softPick(MATE_FIGHT_RANGE);
            if (soft != null) return soft;
        }
        return best;
    }

    /** Ticks until the next soft-target rethink. */
    private int rethinkIn = 0;
    /** How far an assassin looks for a mark. */
    private static final double MARK_REACH = 24.0;

    /** How far a rival may be engaged while following. */
    private static final double RIVAL_ENGAGE_RADIUS = 48.0;
    /** Engage radius for melee roles while following. */
    private static final double MELEE_ENGAGE_RADIUS = FOLLOW_ENGAGE_RADIUS * 1.5;
    /** Combat leash for melee roles. */
    private static final double MELEE_COMBAT_LEASH = 36.0;

    private boolean knowsSoftTarget() {
        return companion.knowsTactic(BattleIq.Tactic.SOFT_TARGET);
    }

    private double softScore(LivingEntity foe, List<CompanionEntity> mates) {
        return BattleTactics.softScore(companion, foe, companion.distanceTo(foe), mates);
    }

    /**
     * Ranks every visible, engageable foe within {@code reach} by soft score and takes the lowest.
     */
    private LivingEntity softPick(double reach) {
        List<CompanionEntity> mates = fightingMates();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity foe : companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(reach),
                e -> Threat.isFoeOf(companion, e) && isEngageable(e) && companion.hasLineOfSight(e))) {
            double s = softScore(foe, mates);
            if (s < bestScore) { bestScore = s; best = foe; }
        }
        return best;
    }

    /**
     * Tactic: RETARGET CADENCE. A companion with soft targeting re-reads the field every
     * half {@link BattleTactics#rethinkInterval} and switches to a softer target.
     * <p>
     * The new candidate must score lower by a margin, or she flip-flops between two equal targets.
     */
    private boolean rethink() {
        if (!knowsSoftTarget()) return false;
        if (rethinkIn > 0) {
            rethinkIn--;
            return false;
        }

        // The counter is refreshed before picking, so a failed rethink still waits. An interval of
        // 30 gives 15 ticks. An interval of 0 or 1 gives 1, never 0, so the rethink never runs
        // every tick. The countdown only advances on ticks that get past the hold and urgent
        // checks.
        rethinkIn = Math.max(1, BattleTactics.rethinkInterval(companion.getBattleIq()) / 2);
        LivingEntity current = companion.getTarget();
        // pickTarget is reused as is, so the candidate may come from guarding or assisting rather
        // than from soft score alone. The margin below then filters it.
        LivingEntity better = pickTarget();
        if (better == null || better == current) return false;

        // Hysteresis: a softer candidate must beat her current target by a margin.
        List<CompanionEntity> mates = fightingMates();
        if (current != null && current.isAlive()) {
            // For example, a current score of 12 against a candidate of 9 differs by 3 and is
            // kept, while 12 against 7 switches. A dead or missing current target switches with no
            // margin.
            if (softScore(current, mates) - softScore(better, mates) < 4.0)
                return false;
        }

        // The tag only annotates the debug note and has no effect on the choice.
        String tag = !companion.knowsTactic(BattleIq.Tactic.SET_UP_REACTIONS) ? ""
                : BattleTactics.wouldReact(companion, better) ? ", set_up_reactions: cashes in"
                : BattleTactics.couldPrime(companion, better, mates) ? ", set_up_reactions: primes" : "";
        DevHooks.server.noteIq(companion, String.format(Locale.ROOT,
                "retarget %s -> %s (soft_target, ehp %.0f vs %.0f%s)",
                name(current), name(better),
                current == null ? 0.0 : BattleTactics.effectiveHp(current),
                BattleTactics.effectiveHp(better), tag));

        companion.setTarget(better);
        retargetHold = RETARGET_HOLD;
        return true;
    }

    private static String name(LivingEntity e) {
        if (e == null) return "none";
        // The profile id is parsed as a resource location, and only its path part is shown.
        if (e instanceof CompanionEntity c) return ResourceLocation.parse(c.getProfileId()).getPath();
        return e.getType().toShortString();
    }

    /** Is one of her mates fighting this foe right now? */
    private boolean aMateFights(LivingEntity target) {
        for (CompanionEntity mate : fightingMates())
            if (mate.getTarget() == target || mate.getLastHurtByMob() == target) return true;
        return false;
    }

    // ---- guardians: foes on allies ---------------------------------
    /** How much closer a foe on an ally counts. */
    private static final double THREAT_BONUS = 8.0;
    /** How much better a guard target must score before she switches to it. */
    private static final double GUARD_SWITCH_MARGIN = 3.0;

    private LivingEntity guardTarget(boolean onlyAttackers) {
        List<LivingEntity> allies = companion.fightingAllies();
        if (allies.isEmpty()) return null;
        double reach = 48.0;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        boolean soft = knowsSoftTarget();
        boolean assassin = companion.classification().role() == CombatRole.ASSASSIN;
        List<CompanionEntity> mates = soft ? fightingMates() : List.of();
        for (LivingEntity foe : companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(reach),
                e -> Threat.isFoeOf(companion, e) && isEngageable(e))) {
            if (onlyAttackers && !onAnAlly(foe, allies)) continue;
            double score = guardScore(foe, allies);
            // The guard score is passed in the distance slot, so a foe on an ally stays favoured
            // within the soft ranking.
            if (soft) score = BattleTactics.softScore(companion, foe, score, mates);
            if (score < bestScore) { bestScore = score; best = foe; }
        }
        return best;
    }

    private double guardScore(LivingEntity foe) {
        return guardScore(foe, companion.fightingAllies());
    }

    /** Distance from the foe to her or the nearest ally, lowered when the foe is on one of them. */
    private double guardScore(LivingEntity foe, List<LivingEntity> allies) {
        double nearest = companion.distanceTo(foe);
        for (LivingEntity ally : allies) {
            nearest = Math.min(nearest, ally.distanceTo(foe));
        }
        // For example, a foe 10 blocks from the nearest ally that is aiming at that ally scores 2.
        // Scores may go negative, and lower wins.
        return onAnAlly(foe, allies) ? nearest - THREAT_BONUS : nearest;
    }

    /** Is the foe targeting, or has it recently struck, her or one of her allies? */
    private boolean onAnAlly(LivingEntity foe, List<LivingEntity> allies) {
        LivingEntity aim = foe instanceof Mob mob ? mob.getTarget() : null;
        // She counts as guarded even when fightingAllies does not list her.
        if (aim == companion || (aim != null && allies.contains(aim))) return true;
        LivingEntity struck = foe.getLastHurtMob();
        // A strike counts only within HURT_FRESH ticks of the foe's own clock, the same window as
        // her own bloodied check.
        return struck != null && foe.tickCount - foe.getLastHurtMobTimestamp() < HURT_FRESH
                && (struck == companion || allies.contains(struck));
    }

    // ============================================================
    //  Stealth: only foes that are after her side
    // ============================================================
    private static final double FOLLOW_RADIUS = 16.0;

    private LivingEntity spottedBy() {
        UUID side = companion.getOwnerUUID();
        if (side == null) return null;
        LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (LivingEntity foe : companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(FOLLOW_RADIUS),
                e -> Threat.isFoeOf(companion, e) && isEngageable(e))) {
            if (!(foe instanceof Mob mob)) continue;
            // Only mobs whose current target belongs to her owner's side are taken.
            if (!side.equals(Threat.sideOf(mob.getTarget()))) continue;
            double d = companion.distanceToSqr(foe);
            if (d < bestSqr) { bestSqr = d; best = foe; }
        }
        return best;
    }

    // ============================================================
    //  Default: the nearest visible hostile around home
    // ============================================================
    private LivingEntity nearestHostile() {
        Vec3 home = homePoint();
        // When not anchored, the search box widens to RIVAL_ENGAGE_RADIUS. isEngageable still
        // holds non-rivals to engageRadius, so only rivals gain from the wider box.
        double reach = companion.getCommandMode().isAnchored() ? engageRadius()
                : Math.max(engageRadius(), RIVAL_ENGAGE_RADIUS);
        AABB box = new AABB(home.x - reach, home.y - reach, home.z - reach,
                home.x + reach, home.y + reach, home.z + reach);

        LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        // With soft targeting, foes are ranked by soft score instead of distance.
        boolean soft = knowsSoftTarget();
        // Assassins rank by assassin weight first, then by score.
        boolean assassin = companion.classification().role() == CombatRole.ASSASSIN;
        List<CompanionEntity> mates = soft ? fightingMates() : List.of();
        double bestWeight = Double.MAX_VALUE;
        for (LivingEntity foe : companion.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> Threat.isFoeOf(companion, e) && isEngageable(e))) {
            if (!companion.hasLineOfSight(foe)) continue;
            // With senses enabled, only foes she has noticed.
            if (Senses.enabled && !companion.senses().hasNoticed(foe)) continue;

            // d is either a squared distance or a soft score. Every foe in one call uses the same
            // kind, so comparisons stay consistent.
            double d = soft ? softScore(foe, mates) : companion.distanceToSqr(foe);
            if (assassin) {
                double w = assassinWeight(foe);
                // Weight orders first and d only breaks ties. For example, a healer at 0.25 far
                // away beats a plain foe at 1.0 right beside her.
                if (best != null && w != bestWeight) {
                    if (w > bestWeight) continue;  // worse (higher) weight never wins
                    bestSqr = Double.MAX_VALUE;    // better weight resets the standard
                }
                bestWeight = w;
            }
            if (d < bestSqr) {
                bestSqr = d;
                best = foe;
            }
        }
        return best;
    }

    // ============================================================
    //  Assassin
    // ============================================================
    private boolean isAssassin() {
        return companion.classification().role() == CombatRole.ASSASSIN;
    }

    /** Looks for a better mark every fifth tick. */
    private LivingEntity assassinMark(LivingEntity current) {
        return assassinMark(current, false);
    }

    /** The visible foe with a lower assassin weight than the current target, nearest first on ties. */
    private LivingEntity assassinMark(LivingEntity current, boolean anyTick) {
        if (!isAssassin()) return null;
        if (!anyTick && companion.tickCount % 5 != 0) return null;
        if (companion.getAttackPolicy() == AttackPolicy.PASSIVE) return null;

        // Without a live engageable target the baseline is 1.0. Only foes weighted below 1.0 can
        // then become marks, so an ordinary foe is never marked.
        double have = current != null && current.isAlive() && isEngageable(current)
                ? assassinWeight(current) : 1.0;
        LivingEntity best = null;
        double bestW = have;
        double bestSqr = Double.MAX_VALUE;
        for (LivingEntity foe : companion.level().getEntitiesOfClass(LivingEntity.class,
                companion.getBoundingBox().inflate(MARK_REACH),
                e -> e != current && Threat.isFoeOf(companion, e) && isEngageable(e)
                        && companion.hasLineOfSight(e))) {
            double w = assassinWeight(foe);
            double d = companion.distanceToSqr(foe);
            if (w < bestW || (best != null && w == bestW && d < bestSqr)) {
                bestW = w;
                bestSqr = d;
                best = foe;
            }
        }
        return best;
    }

    /**
     * This is a static accessor so other code can rank foes the same way without a goal instance.
     */
    public static double assassinRank(LivingEntity foe) {
        return assassinWeight(foe);
    }

    /** Lower is a more attractive mark: healers, then supports, then casters and ranged. */
    private static double assassinWeight(LivingEntity foe) {
        // Companions are ranked by role and other mobs by type. Both use the same scale, where 1.0
        // means no special appeal.
        if (foe instanceof CompanionEntity c) {
            CombatRole role = c.classification().role();
            if (role == CombatRole.HEALER) return 0.25;
            if (role == CombatRole.SUPPORT) return 0.40;
            if (role == CombatRole.CASTER || role == CombatRole.SUMMONER) return 0.60;
            return 1.0;
        }
        if (foe instanceof Witch) return 0.25;
        if (foe instanceof SpellcasterIllager) return 0.40;
        if (foe instanceof RangedAttackMob || foe instanceof Blaze || foe instanceof Ghast) return 0.60;
        return 1.0;
    }

    private boolean isEngageable(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        // She never targets herself or her own owner, whatever the rivalry rules say.
        if (target == companion || target == companion.getOwner()) return false;

        // Companions and players only when they are rivals.
        if (target instanceof CompanionEntity && !Threat.isRival(companion, target)) return false;
        if (target instanceof Player && !Threat.isRival(companion, target)) return false;
        // Never a downed companion.
        if (target instanceof CompanionEntity fallen && fallen.isDowned()) return false;
        if (!target.canBeSeenAsEnemy()) return false;

        // Within reach of her home point.
        if (!homePoint().closerThan(target.position(), reachFor(target))) return false;

        // Beyond the leash from an owner who has left the fight, unless a mate is fighting it.
        if (!companion.getCommandMode().isAnchored()
                && companion.getOwner() instanceof LivingEntity owner
                && owner.level() == companion.level()
                && !owner.position().closerThan(target.position(), combatLeash())
                && hasLeftTheFight(owner)
                && !aMateFights(target)) return false;

        return true;
    }

    // ---- the owner's intent ----------------------------------------
    /** Clears {@link #runningWithLeader} once it no longer applies. */
    private void updateFlight() {
        // Anchored commands, a missing or non-living owner, and an owner in another level all end
        // the flight.
        if (companion.getCommandMode().isAnchored()
                || !(companion.getOwner() instanceof LivingEntity owner)
                || owner.level() != companion.level()) {
            runningWithLeader = false;
            return;
        }
        if (runningWithLeader && !hasLeftTheFight(owner)) runningWithLeader = false;
    }

    // The owner has left the fight only when:
    //  1. No mob is recorded as having hit them.
    //  2. They have not recently struck a live foe.
    //  3. They are leaving (sprinting, with retreat-with-leader on).
    private boolean hasLeftTheFight(LivingEntity owner) {
        // Any recorded attacker keeps the owner in the fight. No freshness window applies here.
        if (owner.getLastHurtByMob() != null) return false;
        LivingEntity struck = owner.getLastHurtMob();
        // A live foe struck within OWNER_FIGHT_FRESH (160) ticks also keeps the owner in the
        // fight.
        if (struck != null && struck.isAlive()
                && owner.tickCount - owner.getLastHurtMobTimestamp() < OWNER_FIGHT_FRESH
                && Threat.isFoeOf(companion, struck)) return false;
        return isLeaving(owner);
    }

    /** Sprinting counts as leaving only if the owner wants her to retreat with them. */
    private boolean isLeaving(LivingEntity owner) {
        return owner.isSprinting() && OwnerPrefs.of(owner.getUUID()).retreatWithLeader();
    }

    private static boolean isOwnersPet(LivingEntity target, Player owner) {
        return target instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID());
    }

    // =====================================================
    //  Home point
    // =====================================================
    private Vec3 homePoint() {
        // The rescue home applies only when not anchored, so an anchor always wins.
        if (!companion.getCommandMode().isAnchored()) {
            // While rescuing a companion to cover, home is where that companion is.
            CompanionEntity rescue = companion.rescueToCover();
            if (rescue != null) return rescue.position();
        }
        if (companion.getCommandMode().isAnchored() && companion.hasRestriction()) {
            BlockPos anchor = companion.getRestrictCenter();
            // Adding 0.5 centres the point in the anchor block.
            return new Vec3(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        }
        return companion.position();
    }

    /**
     * How far a target may be from home.
     */
    private double reachFor(LivingEntity target) {
        double reach = engageRadius();
        // Reach widens for a rival while not anchored.
        if (!companion.getCommandMode().isAnchored() && Threat.isRival(companion, target)) {
            reach = Math.max(reach, RIVAL_ENGAGE_RADIUS);
        }
        return reach;
    }

    /**
     * How far from home a target may be engaged.
     */
    private double engageRadius() {
        CommandMode mode = companion.getCommandMode();
        // For example, an anchor radius of 10 gives an engage radius of 18.
        if (mode.isAnchored()) return mode.radius + ANCHOR_MARGIN;
        // MELEE_ENGAGE_RADIUS is 1.5 times 16, which is 24.
        if (isMelee())        return MELEE_ENGAGE_RADIUS;
        return FOLLOW_ENGAGE_RADIUS;
    }

    private boolean isMelee() {
        CombatRole role = companion.classification().role();
        // Assassins count as melee, so they get the wider engage radius and the 36-block leash.
        return role == CombatRole.BRUISER || role == CombatRole.TANK
                || role == CombatRole.DUELIST || role == CombatRole.PALADIN
                || role == CombatRole.ASSASSIN;
    }

    /** How far from the owner an engaged target may be. */
    private double combatLeash() {
        return isMelee() ? MELEE_COMBAT_LEASH : COMBAT_LEASH;
    }
}
