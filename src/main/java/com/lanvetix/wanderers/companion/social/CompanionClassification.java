/*
 * Maps a companion id to a fixed record of combat role, element, task proficiencies, plain traits
 * and directed bonds, and answers read-only queries against that record. The static of() switches
 * on the id's path alone, builds proficiency maps through prof and bond targets through wid, and
 * hands back the shared UNKNOWN instance for any path it does not list. The query methods only
 * read the record: has() counts bond keys as held traits, and specialty() picks the
 * highest-weighted proficiency.
 */
package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.combat.Element;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The engine-readable classification of a companion: who fights how, where
 * their talents sit, what traits and directed bonds they carry.
 * {@link #bonds} keys on the trait itself (e.g. {@code RETAINER},
 * {@code DEVOTED}) and maps it to the companion it points at.
 */
public record CompanionClassification(@Nullable CombatRole role,
                                      Element element,
                                      Map<Proficiency, ProficiencyLevel> proficiencies,
                                      Set<SocialTrait> traits,
                                      /** trait that has a target → that companion's id. */
                                      Map<SocialTrait, net.minecraft.resources.ResourceLocation> bonds) {

    /** Unprofiled companions: no role, no proficiencies, traits or bonds. */
    public static final CompanionClassification UNKNOWN =
            new CompanionClassification(null, Element.PHYSICAL, Map.of(), Set.of(), Map.of());

    /**
     * Among the classifications that of() returns, only UNKNOWN has a null role, so it is the only
     * non-combatant there.
     */
    public boolean isCombatant() {
        return role != null;
    }

    /**
     * A task missing from the map yields null rather than a default level, so callers must handle
     * that case.
     */
    public @Nullable ProficiencyLevel proficiency(Proficiency task) {
        return proficiencies.get(task);
    }

    /**
     * The highest proficiency. Ties keep the first one seen; null when
     * nothing is notable.
     */
    public @Nullable Proficiency specialty() {
        Proficiency best = null;
        // Starting at 0 means a level whose weight is zero or less can never be chosen, so a map
        // holding only such levels gives null. The strict > keeps the earlier entry on a tie: with
        // two weights of 3, the second fails 3 > 3 and is skipped.
        int bestWeight = 0;
        for (Map.Entry<Proficiency, ProficiencyLevel> e : proficiencies.entrySet()) {
            if (e.getValue().weight > bestWeight) {
                bestWeight = e.getValue().weight;
                best = e.getKey();
            }
        }
        return best;
    }

    public boolean has(SocialTrait trait) {
        // Bond keys count as held traits: rem's trait set lacks RETAINER, yet has(RETAINER) is
        // true because RETAINER is a key in its bonds.
        return traits.contains(trait) || bonds.containsKey(trait);
    }

    /** Target of a directed bond this companion carries, or null. */
    public @Nullable net.minecraft.resources.ResourceLocation bondTarget(SocialTrait directedTrait) {
        // Gives null for a trait with no bond entry, including every trait that sits only in the
        // traits set.
        return bonds.get(directedTrait);
    }

    /**
     * Hand-baked classifications for the shipped companions, keyed by id
     * path; anything else is {@link #UNKNOWN}.
     */
    public static CompanionClassification of(net.minecraft.resources.ResourceLocation id) {
        // The namespace is never checked, so any id whose path is "rem" gets rem's classification.
        // Each matched case builds a new record, while the default case returns the one shared
        // UNKNOWN.
        return switch (id.getPath()) {
            case "rem" -> new CompanionClassification(CombatRole.BRUISER, Element.PHYSICAL,
                    prof(Proficiency.HOMEMAKING, ProficiencyLevel.MASTER,
                            Proficiency.COOKING, ProficiencyLevel.SKILLED,
                            Proficiency.ANIMAL_CARE, ProficiencyLevel.ADEPT),
                    EnumSet.of(SocialTrait.DUTIFUL, SocialTrait.KIND, SocialTrait.PROTECTIVE),
                    Map.of(SocialTrait.RETAINER, wid("emilia")));
            case "ram" -> new CompanionClassification(CombatRole.CASTER, Element.ANEMO,
                    prof(Proficiency.SCHOLARSHIP, ProficiencyLevel.ADEPT,
                            Proficiency.COOKING, ProficiencyLevel.CLUMSY,
                            Proficiency.HOMEMAKING, ProficiencyLevel.INEPT),
                    EnumSet.of(SocialTrait.NOBLE, SocialTrait.PRIDEFUL, SocialTrait.DUTIFUL, SocialTrait.BLUNT),
                    Map.of(SocialTrait.RETAINER, wid("emilia")));
            case "emilia" -> new CompanionClassification(CombatRole.CASTER, Element.CRYO,
                    prof(Proficiency.FORAGING, ProficiencyLevel.SKILLED,
                            Proficiency.ANIMAL_CARE, ProficiencyLevel.SKILLED,
                            Proficiency.COOKING, ProficiencyLevel.CLUMSY),
                    EnumSet.of(SocialTrait.KIND, SocialTrait.JUST, SocialTrait.GENTLE, SocialTrait.PEACEMAKER),
                    Map.of());
            case "kokomi" -> new CompanionClassification(CombatRole.HEALER, Element.HYDRO,
                    prof(Proficiency.SCHOLARSHIP, ProficiencyLevel.MASTER,
                            Proficiency.TRADING, ProficiencyLevel.ADEPT,
                            Proficiency.FARMING, ProficiencyLevel.CLUMSY),
                    EnumSet.of(SocialTrait.DUTIFUL, SocialTrait.GENTLE, SocialTrait.PEACEMAKER, SocialTrait.LEADER),
                    Map.of());
            case "furina" -> new CompanionClassification(CombatRole.DUELIST, Element.HYDRO,
                    prof(Proficiency.SCHOLARSHIP, ProficiencyLevel.ADEPT,
                            Proficiency.HOMEMAKING, ProficiencyLevel.INEPT,
                            Proficiency.COOKING, ProficiencyLevel.INEPT),
                    EnumSet.of(SocialTrait.NOBLE, SocialTrait.PRIDEFUL, SocialTrait.THEATRICAL),
                    Map.of());
            case "puck" -> new CompanionClassification(CombatRole.SUPPORT, Element.CRYO,
                    prof(Proficiency.FISHING, ProficiencyLevel.SKILLED,
                            Proficiency.FORAGING, ProficiencyLevel.ADEPT,
                            Proficiency.HOMEMAKING, ProficiencyLevel.CLUMSY),
                    EnumSet.of(SocialTrait.MISCHIEVOUS, SocialTrait.PROTECTIVE),
                    Map.of(SocialTrait.DEVOTED, wid("emilia")));
            // These three carry a role and element but empty proficiencies, traits and bonds, so
            // specialty() gives null and has() gives false for every trait.
            case "rose_quartz" -> new CompanionClassification(CombatRole.TANK, Element.HYDRO, Map.of(), Set.of(), Map.of());
            case "raiden_shogun" -> new CompanionClassification(CombatRole.DUELIST, Element.ELECTRO, Map.of(), Set.of(), Map.of());
            case "cartethyia" -> new CompanionClassification(CombatRole.DUELIST, Element.ANEMO, Map.of(), Set.of(), Map.of());
            default -> UNKNOWN;
        };
    }

    /** Builds a proficiency map from alternating task/level arguments. */
    private static Map<Proficiency, ProficiencyLevel> prof(Object... pairs) {
        // An EnumMap iterates in enum declaration order, so specialty() breaks ties by that order,
        // whatever order the pairs were passed in.
        java.util.EnumMap<Proficiency, ProficiencyLevel> map =
                new java.util.EnumMap<>(Proficiency.class);
        // The loop reads pairs two at a time. An odd-length argument list throws
        // ArrayIndexOutOfBoundsException at the final i + 1, a misplaced type throws
        // ClassCastException, and a repeated task keeps its last level.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((Proficiency) pairs[i], (ProficiencyLevel) pairs[i + 1]);
        }
        return map;
    }

    /**
     * Every bond target is built in the "wanderers" namespace, whatever namespace the id passed to
     * of() used.
     */
    private static net.minecraft.resources.ResourceLocation wid(String path) {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "wanderers", path);
    }
}
