/*
 * Registers MoLang actor variables so companion models can read a companion's expression ids,
 * level and four carte-state flags. Each variable is a lambda over the actor being evaluated, and
 * any actor whose animatable is not a CompanionEntity reads 0.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.loading.math.MolangQueries;

/**
 * Registers MoLang actor variables that expose companion state to models.
 */
public final class YsmVariables {

    private YsmVariables() {
    }

    /**
     * Every lambda tests the animatable with a pattern match first, so models on other entities
     * get a neutral 0 rather than an error.
     */
    public static void register() {
        // Expression emoji and face ids.
        MolangQueries.setActorVariable("v.bq",
                actor -> actor.animatable() instanceof CompanionEntity c ? c.expressionEmoji() : 0.0);
        MolangQueries.setActorVariable("v.fcbq",
                actor -> actor.animatable() instanceof CompanionEntity c ? c.expressionFace() : 0.0);

        // Companion level.
        MolangQueries.setActorVariable("v.companion_level",
                actor -> actor.animatable() instanceof CompanionEntity c ? c.getLevel() : 0.0);

        // Carte state bits: xh is bit 0; gs/bs/ps are bits 1, 2 and 3.
        MolangQueries.setActorVariable("v.roaming.xh",
                actor -> actor.animatable() instanceof CompanionEntity c
                        ? (c.getCarteState() & 1) : 0.0);
        // Unlike xh, which passes the masked low bit straight through, gs, bs and ps test their
        // bit and map it to 1 or 0; a carte state of 5 (binary 0101) gives xh 1, gs 0, bs 1, ps 0.
        MolangQueries.setActorVariable("v.roaming.gs",
                actor -> actor.animatable() instanceof CompanionEntity c
                        && (c.getCarteState() & 2) != 0 ? 1 : 0);
        MolangQueries.setActorVariable("v.roaming.bs",
                actor -> actor.animatable() instanceof CompanionEntity c
                        && (c.getCarteState() & 4) != 0 ? 1 : 0);
        MolangQueries.setActorVariable("v.roaming.ps",
                actor -> actor.animatable() instanceof CompanionEntity c
                        && (c.getCarteState() & 8) != 0 ? 1 : 0);
    }
}
