/*
 * Computes a fixed relationship score between two companion profiles by adding independent terms:
 * trait pairs, KIND/LONER flags, directed bonds, combat roles, elements, a shared source world and
 * an optional lore bond. The sum is clamped, then bounded by any lore floor or ceiling. label()
 * picks a name from the same lore and directed-bond data. Two static tables hold the lore bonds
 * and trait-pair scores. Both are filled once in static initializers and only read afterward, and
 * their keys ignore argument order.
 */
package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Deterministic compatibility: a companion's fixed "resting point" toward another,
 * built additively from each side's classification ({@link CompanionClassification}).
 *
 * <p>resting = traitSum + flatSocial + directedBonds + roleSynergy + elementHarmony
 *   + sameWorldBonus + loreBond.amount
 */
public final class RelationCompatibility {

    private RelationCompatibility() {
        // utility holder
    }

    /** The resting relationship value (signed, clamped to [-100, 100], then to any lore floor/ceiling). */
    public static int restingPoint(CompanionProfile a, CompanionProfile b) {
        CompanionClassification ca = CompanionClassification.of(a.id());
        CompanionClassification cb = CompanionClassification.of(b.id());
        // Each term is computed on its own. For example, two KIND companions from the same world
        // with no directed bond, no roles and unrelated elements score 0 + 4 + 0 + 0 + 0 + 8 = 12.
        int r = traitSum(ca, cb)
            + flatSocial(ca, cb)
            + directedBonds(a.id(), ca, b.id(), cb)
            + roleSynergy(ca.role(), cb.role())
            + elementHarmony(ca.element(), cb.element())
            + sameWorldBonus(a, b);
        // The lore amount is added before the clamp, so the clamp can cut part of it off.
        LoreBond lore = loreBetween(a.id(), b.id());
        if (lore != null) {
            r += lore.amount();
        }
        // The lore floor and ceiling are applied after the [-100, 100] clamp, so they win over it.
        // With the rem/ram bond, a raw total of 10 becomes 35 after the +25, then the floor lifts
        // it to 45.
        r = Math.max(-100, Math.min(100, r));
        if (lore != null) {
            if (lore.floor() != null) {
                r = Math.max(r, lore.floor());
            }
            if (lore.ceil() != null) {
                r = Math.min(r, lore.ceil());
            }
        }
        return r;
    }

    /** A stable relationship label (a lore override, or a directed bond), or null. */
    @Nullable
    public static String label(CompanionProfile a, CompanionProfile b) {
        LoreBond lore = loreBetween(a.id(), b.id());
        // A lore bond without a label does not end the search; the directed-bond checks still run.
        if (lore != null && lore.label() != null) {
            return lore.label();
        }
        CompanionClassification ca = CompanionClassification.of(a.id());
        CompanionClassification cb = CompanionClassification.of(b.id());
        // These checks run in the same order as directedBonds, so the label always names the bond
        // that earned the bonus.
        if (directedBetween(a.id(), ca, b.id(), cb, SocialTrait.DEVOTED)) {
            return "Bonded";
        }
        if (directedBetween(a.id(), ca, b.id(), cb, SocialTrait.RETAINER)) {
            return "Sworn";
        }
        if (directedBetween(a.id(), ca, b.id(), cb, SocialTrait.MENTOR)) {
            return "Mentor";
        }
        return null;
    }

    private static int traitSum(CompanionClassification a, CompanionClassification b) {
        int sum = 0;
        for (SocialTrait ta : a.traits()) {
            for (SocialTrait tb : b.traits()) {
                // Every trait on one side is paired with every trait on the other, not just shared
                // ones. A trait both sides hold hits its diagonal entry, for example PRIDEFUL with
                // PRIDEFUL adds -6. Pairs missing from the table add 0.
                sum += TRAIT_MATRIX.getOrDefault(pairKey(ta, tb), 0);
            }
        }
        return sum;
    }

    private static int flatSocial(CompanionClassification a, CompanionClassification b) {
        int s = 0;
        boolean kindA = a.traits().contains(SocialTrait.KIND);
        boolean kindB = b.traits().contains(SocialTrait.KIND);
        if (kindA || kindB) {
            // KIND on both sides gives 4, not 3 + 3. LONER on either or both sides subtracts 2
            // only once.
            s += (kindA && kindB) ? 4 : 3;
        }
        if (a.traits().contains(SocialTrait.LONER) || b.traits().contains(SocialTrait.LONER)) {
            s -= 2;
        }
        return s;
    }

    private static int directedBonds(ResourceLocation idA, CompanionClassification a, ResourceLocation idB, CompanionClassification b) {
        // Only the strongest directed bond counts; DEVOTED, RETAINER and MENTOR bonuses never
        // stack.
        if (directedBetween(idA, a, idB, b, SocialTrait.DEVOTED)) {
            return 25;
        }
        if (directedBetween(idA, a, idB, b, SocialTrait.RETAINER)) {
            return 15;
        }
        if (directedBetween(idA, a, idB, b, SocialTrait.MENTOR)) {
            return 12;
        }
        return 0;
    }

    /** Whether either side directs {@code trait} at the other. */
    private static boolean directedBetween(ResourceLocation idA, CompanionClassification a, ResourceLocation idB,
                                           CompanionClassification b, SocialTrait trait) {
        // A side with no target for this trait can only match if the other side targets it. Either
        // direction is enough.
        return idB.equals(a.bondTarget(trait)) || idA.equals(b.bondTarget(trait));
    }

    private static int roleSynergy(@Nullable CombatRole a, @Nullable CombatRole b) {
        // A missing role or two identical roles contribute nothing.
        if (a == null || b == null || a == b) {
            return 0;
        }
        boolean aBack = isBackline(a);
        boolean bBack = isBackline(b);
        boolean aFront = isFrontline(a);
        boolean bFront = isFrontline(b);
        // A frontline role paired with a backline role scores highest.
        if ((aBack && bFront) || (aFront && bBack)) {
            return 4;
        }
        if ((protector(a) && bBack) || (protector(b) && aBack)) {
            return 3;
        }
        // Any other distinct pair scores 1. This covers two frontline roles, two backline roles,
        // or a role in neither list.
        return 1;
    }

    private static boolean isFrontline(CombatRole r) {
        return r == CombatRole.BRUISER || r == CombatRole.TANK || r == CombatRole.DUELIST
            || r == CombatRole.ASSASSIN || r == CombatRole.PALADIN;
    }

    private static boolean protector(CombatRole r) {
        return r == CombatRole.TANK || r == CombatRole.PALADIN;
    }

    private static boolean isBackline(CombatRole r) {
        return r == CombatRole.HEALER || r == CombatRole.SUPPORT || r == CombatRole.CASTER || r == CombatRole.SUMMONER;
    }

    private static int elementHarmony(Element a, Element b) {
        // A reacting pair is checked first and scores 4. Otherwise, matching elements score 3, or
        // 2 when both are PHYSICAL.
        if (ElementSystem.elementsReact(a, b)) {
            return 4;
        }
        if (a == b) {
            return a == Element.PHYSICAL ? 2 : 3;
        }
        return 0;
    }

    private static int sameWorldBonus(CompanionProfile a, CompanionProfile b) {
        // An empty source world never counts as shared, so two companions with no world do not get
        // the +8.
        return (!a.sourceWorld().isEmpty() && a.sourceWorld().equals(b.sourceWorld())) ? 8 : 0;
    }

    // ---------------- lore bonds ----------------

    private record LoreBond(int amount, @Nullable Integer floor, @Nullable Integer ceil, @Nullable String label) {
    }

    /**
     * The key is built by idPairKey, so the order of the two ids does not matter when looking a
     * bond up.
     */
    private static final Map<String, LoreBond> LORE = new HashMap<>();

    static {
        // amount +25, floor 45, no ceiling, label "Siblings".
        lore("rem", "ram", new LoreBond(25, 45, null, "Siblings"));
    }

    @Nullable
    private static LoreBond loreBetween(ResourceLocation a, ResourceLocation b) {
        return LORE.get(idPairKey(a, b));
    }

    private static void lore(String a, String b, LoreBond bond) {
        // Bare paths are placed in the "wanderers" namespace, so keys match profile ids in that
        // namespace.
        LORE.put(idPairKey(wid(a), wid(b)), bond);
    }

    // ---------------- trait-trait matrix ----------------

    private static final Map<Integer, Integer> TRAIT_MATRIX = new HashMap<>();

    static {
        // Each entry is symmetric because pairKey sorts ordinals. If a pair is put twice, the
        // later value replaces the earlier one.
        put(SocialTrait.PRIDEFUL, SocialTrait.PRIDEFUL, -6);
        put(SocialTrait.NOBLE, SocialTrait.NOBLE, 4);
        put(SocialTrait.ARROGANT, SocialTrait.ARROGANT, -5);
        put(SocialTrait.LEADER, SocialTrait.LEADER, -3);
        put(SocialTrait.DUTIFUL, SocialTrait.DUTIFUL, 3);
        put(SocialTrait.HONORABLE, SocialTrait.HONORABLE, 3);
        put(SocialTrait.PLAYFUL, SocialTrait.PLAYFUL, 2);
        put(SocialTrait.INSTIGATOR, SocialTrait.INSTIGATOR, -3);
        put(SocialTrait.THEATRICAL, SocialTrait.THEATRICAL, -2);
        put(SocialTrait.PEACEMAKER, SocialTrait.INSTIGATOR, 4);
        put(SocialTrait.PEACEMAKER, SocialTrait.TROUBLEMAKER, 4);
        put(SocialTrait.MISCHIEVOUS, SocialTrait.PRIDEFUL, -3);
        put(SocialTrait.TROUBLEMAKER, SocialTrait.PRIDEFUL, -3);
        put(SocialTrait.TROUBLEMAKER, SocialTrait.ARROGANT, -5);
        put(SocialTrait.MISCHIEVOUS, SocialTrait.PLAYFUL, 3);
        put(SocialTrait.JUST, SocialTrait.RUTHLESS, -7);
        put(SocialTrait.JUST, SocialTrait.SELFISH, -4);
        put(SocialTrait.HONORABLE, SocialTrait.RUTHLESS, -6);
        put(SocialTrait.DEVOTED, SocialTrait.PROTECTIVE, 4);
        put(SocialTrait.PROTECTIVE, SocialTrait.GENTLE, 2);
        put(SocialTrait.PROTECTIVE, SocialTrait.KIND, 2);
        put(SocialTrait.GENTLE, SocialTrait.BLUNT, -2);
        put(SocialTrait.STOIC, SocialTrait.THEATRICAL, -3);
        put(SocialTrait.FREE_SPIRIT, SocialTrait.DUTIFUL, -3);
        put(SocialTrait.NOBLE, SocialTrait.HUMBLE, 1);
        put(SocialTrait.ARROGANT, SocialTrait.HUMBLE, -2);
    }

    private static int pairKey(SocialTrait a, SocialTrait b) {
        int lo = Math.min(a.ordinal(), b.ordinal());
        int hi = Math.max(a.ordinal(), b.ordinal());
        // Packs the sorted ordinals into one int; for example, ordinals 10 and 3 give 3 * 64 + 10
        // = 202. Keys stay distinct only while every ordinal is below 64.
        return lo * 64 + hi;
    }

    private static String idPairKey(ResourceLocation a, ResourceLocation b) {
        String sa = a.toString();
        String sb = b.toString();
        // The two string forms are sorted so that (a, b) and (b, a) produce the same "x|y" key.
        return sa.compareTo(sb) <= 0 ? sa + "|" + sb : sb + "|" + sa;
    }

    private static ResourceLocation wid(String path) {
        return ResourceLocation.fromNamespaceAndPath("wanderers", path);
    }

    private static void put(SocialTrait a, SocialTrait b, int value) {
        TRAIT_MATRIX.put(pairKey(a, b), value);
    }
}
