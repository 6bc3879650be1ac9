package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.registry.ModAttachments;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Who is worth hitting: battle IQ turned into targeting judgement, built on
 * foe health, armour, party targeting and elemental auras.
 */
public final class BattleTactics {
    /** Score cost per log-point of effective HP. */
    private static final double EHP_WEIGHT = 12.0;
    /** Closing the gap costs a melee fighter double what it costs a caster. */
    private static final double MELEE_DISTANCE_FACTOR = 2.0;
    /** Score discount scaled by the fraction of HP the foe has lost. */
    private static final double WOUNDED_BONUS = 8.0;
    /** Score cost per mate beyond {@link #CROWD_FREE} already on this foe. */
    private static final double CROWD_PENALTY = 4.0;
    /** How many mates a foe can absorb before spreading out starts to matter. */
    private static final int CROWD_FREE = 2;

    /** Effective-HP multiplier for a guarding foe. */
    private static final double GUARD_FACTOR = 3.0;

    /** Radius searched for tougher foes when judging a kill. */
    private static final double RIGHT_KILL_RANGE = 16.0;

    // -- reaction foresight -----------------------------------------------

    /** Score credit when her hit would trigger a reaction on this foe. */
    private static final double REACT_BONUS = 10.0;
    /** Score credit when her hit would leave an aura a mate's element reacts with. */
    private static final double PRIME_BONUS = 5.0;

    /** How much better an alternative target must score before she switches. */
    public static final double SWITCH_MARGIN = 4.0;

    private BattleTactics() {}

    /**
     * Health plus absorption, raised by armour damage reduction; a guarding
     * companion counts {@link #GUARD_FACTOR} times over.
     */
    public static double effectiveHp(LivingEntity foe) {
        // Example: 20 health at 10 armour means a 40% reduction, so 20 / 0.6 ≈ 33.3. At 20 or more
        // armour the cap of 80% makes it 5 times the pool.
        double pool = foe.getHealth() + foe.getAbsorptionAmount();
        // Each armour point cuts damage by 4%, capped at 80%.
        double armour = foe.getAttributes().hasAttribute(Attributes.ARMOR)
                ? foe.getAttributeValue(Attributes.ARMOR) : 0;
        double reduction = Math.min(0.8, armour * 0.04);
        double ehp = pool / (1.0 - reduction);
        if (foe instanceof CompanionEntity c && c.isGuarding()) ehp *= GUARD_FACTOR;
        return ehp;
    }

    /** Max health raised by armour damage reduction, the same way as {@link #effectiveHp}. */
    public static double toughness(LivingEntity foe) {
        double armour = foe.getAttributes().hasAttribute(Attributes.ARMOR)
                ? foe.getAttributeValue(Attributes.ARMOR) : 0;
        // Uses max health with no absorption or guard bonus, so damage taken doesn't change how
        // tough a foe is judged.
        return foe.getMaxHealth() / (1.0 - Math.min(0.8, armour * 0.04));
    }

    /**
     * Was what {@code killer} just felled the soft target? True when a living,
     * standing foe nearby is more than a quarter tougher than the victim.
     */
    public static boolean wasRightKill(CompanionEntity killer, LivingEntity victim) {
        double mine = toughness(victim);
        for (LivingEntity other : killer.level().getEntitiesOfClass(LivingEntity.class,
                victim.getBoundingBox().inflate(RIGHT_KILL_RANGE),
                e -> e != victim && e.isAlive() && Threat.isFoeOf(killer, e)
                        && !(e instanceof CompanionEntity c && c.isDowned()))) {
            // Example: with a victim of toughness 20, a nearby foe must be over 25 for the kill to
            // count as right.
            if (toughness(other) > mine * 1.25) return true;
        }
        return false;
    }

    /** How many of her mates already target this foe. */
    public static int matesOn(CompanionEntity self, LivingEntity foe, List<CompanionEntity> mates) {
        int n = 0;
        for (CompanionEntity m : mates) if (m != self && m.getTarget() == foe) n++;
        return n;
    }

    /**
     * How attractive a foe is as a target. Lower is better.
     *
     * <p>Weighs distance (doubled for melee roles), effective HP, how wounded
     * the foe is and how many mates are already on it. With
     * {@link BattleIq.Tactic#SET_UP_REACTIONS} she also credits foes she can
     * react on or prime for a mate.
     */
    public static double softScore(CompanionEntity self, LivingEntity foe, double distance,
                                   List<CompanionEntity> mates) {
        // A foe with no max health counts as unhurt, which avoids dividing by zero.
        double hpFrac = foe.getMaxHealth() <= 0 ? 1.0 : foe.getHealth() / foe.getMaxHealth();
        // The first two mates are free. A third adds 4 to the score, and each one after that adds
        // 4 more.
        int crowd = Math.max(0, matesOn(self, foe, mates) - CROWD_FREE);
        CombatRole role = self.classification().role();
        boolean melee = role == CombatRole.BRUISER || role == CombatRole.TANK
                || role == CombatRole.DUELIST || role == CombatRole.PALADIN
                || role == CombatRole.ASSASSIN;
        // Log scaling keeps huge foes from swamping distance: 20 EHP costs about 36, and 100 costs
        // about 55. Each doubling adds about 8.3. The max(1, …) keeps the log from going negative.
        // For melee roles, 10 blocks counts as 20.
        double score = distance * (melee ? MELEE_DISTANCE_FACTOR : 1.0)
                + EHP_WEIGHT * Math.log(Math.max(1, effectiveHp(foe)))
                - WOUNDED_BONUS * (1.0 - hpFrac)
                + CROWD_PENALTY * crowd;
        if (self.knowsTactic(BattleIq.Tactic.SET_UP_REACTIONS)) {
            // Credit is subtracted because a lower score is better.
            score -= reactionCredit(self, foe, mates);
        }
        return score;
    }

    // -- reaction anticipation ----------------------------------------------
    //
    // All of this only reads state, through the same element checks
    // (elementsReact, leavesAura) a real hit uses.

    /** The element a character's hits carry; some characters hit physically regardless of class. */
    public static Element hitElement(CompanionEntity c) {
        // Only the path of the profile id is matched; any namespace is ignored.
        return switch (ResourceLocation.parse(c.getProfileId()).getPath()) {
            // A physical hit never forms an elemental reaction.
            case "rem", "rose_quartz", "pink_diamond", "furina" -> Element.PHYSICAL;
            case "cartethyia"  -> Element.ANEMO;
            default            -> c.classification().element();
        };
    }

    /** The element aura active on a foe right now, or null. */
    public static Element auraOn(LivingEntity foe) {
        ElementAura aura = foe.getData(ModAttachments.ELEMENT_AURA.get());
        // An aura that has expired at the current game time counts as none.
        return aura.isActive(foe.level().getGameTime()) ? aura.element() : null;
    }

    /** Would {@code self}'s next hit DETONATE what is already on this foe? */
    public static boolean wouldReact(CompanionEntity self, LivingEntity foe) {
        var mine = hitElement(self);
        if (mine == Element.PHYSICAL) {
            // Only one physical "reaction" exists: breaking a chill.
            return ChillSystem.isFrozen(foe);
        }
        var aura = auraOn(foe);
        return aura != null && ElementSystem.elementsReact(aura, mine);
    }

    /**
     * Would {@code self}'s hit PLANT an aura on a foe that has none, and would
     * one of her mates' elements react with it?
     */
    public static boolean couldPrime(CompanionEntity self, LivingEntity foe,
                                     List<CompanionEntity> mates) {
        var mine = hitElement(self);
        // Physical hits, elements that leave no aura, and foes that already carry one can't be
        // primed.
        if (mine == Element.PHYSICAL
                || !ElementSystem.leavesAura(mine)
                || auraOn(foe) != null) return false;
        for (CompanionEntity m : mates) {
            var theirs = hitElement(m);
            // A mate with her own element, or a physical one, can't react with what she plants.
            if (m != self && theirs != mine
                    && theirs != Element.PHYSICAL
                    && ElementSystem.elementsReact(mine, theirs)) return true;
        }
        return false;
    }

    /** Score credit for a foe she can react on, or failing that prime for a mate. */
    public static double reactionCredit(CompanionEntity self, LivingEntity foe,
                                        List<CompanionEntity> mates) {
        // The two credits never add up, so the most a foe can earn is 10.
        if (wouldReact(self, foe)) return REACT_BONUS;
        return couldPrime(self, foe, mates) ? PRIME_BONUS : 0.0;
    }

    /**
     * Ticks between reconsidering her target: 60 at IQ 0, down to 20 at IQ 100.
     */
    public static int rethinkInterval(int iq) {
        // Out-of-range IQ is clamped first. Example: IQ 50 gives 60 - 20 = 40 ticks.
        return 60 - (int) Math.round(40.0 * BattleIq.clamp(iq) / 100.0);
    }
}
