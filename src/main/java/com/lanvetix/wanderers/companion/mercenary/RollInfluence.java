package com.lanvetix.wanderers.companion.mercenary;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.social.RelationTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Party influence on a roll: recruited companions of the asker standing nearby
 * add a term when they have a relation with the subject.
 */
public final class RollInfluence {
    /** Reach around the asker within which companions count. */
    private static final double RANGE = 8.0;

    private RollInfluence() {}

    /**
     * The terms the party adds to the subject's roll: +2 from close friends, +1
     * from friends, -1 from rivals or worse. The subject never counts herself.
     */
    public static List<Roll.Term> of(ServerLevel level, ServerPlayer asker, CompanionEntity subject) {
        List<Roll.Term> out = new ArrayList<>();
        ResourceLocation subjectId = ResourceLocation.parse(subject.getProfileId());
        CompanionProgress store = CompanionProgress.get(level);
        // Only companions recruited by the asker count, within 8 blocks of the asker's box (not
        // the subject's). The subject entity itself is filtered out here.
        for (CompanionEntity mate : level.getEntitiesOfClass(CompanionEntity.class,
                asker.getBoundingBox().inflate(RANGE),
                c -> c != subject && c.isRecruited() && asker.equals(c.getOwner()))) {
            ResourceLocation mateId = ResourceLocation.parse(mate.getProfileId());
            // This also skips any other entity that shares the subject's profile id. Without a
            // stored relation, a mate adds nothing.
            if (mateId.equals(subjectId) || !store.hasRelation(mateId, subjectId)) continue;
            RelationTier tier = RelationTier.forValue(store.relation(mateId, subjectId));
            // Relies on RelationTier's declared order. Tiers above RIVALS and below FRIENDS give
            // 0.
            int bonus = tier.ordinal() >= RelationTier.CLOSE_FRIENDS.ordinal() ? 2
                    : tier.ordinal() >= RelationTier.FRIENDS.ordinal() ? 1
                    : tier.ordinal() <= RelationTier.RIVALS.ordinal() ? -1 : 0;
            // Zero-value terms are left out, so neutral mates don't show in the roll.
            if (bonus != 0) {
                out.add(new Roll.Term(CompanionNames.familiar(mateId)
                        + (bonus > 0 ? " vouches for you" : " sours her on you"), bonus));
            }
        }
        return out;
    }
}
