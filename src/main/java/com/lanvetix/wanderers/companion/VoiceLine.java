package com.lanvetix.wanderers.companion;

import com.google.gson.JsonObject;
import com.lanvetix.wanderers.companion.social.CommentConditions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * One authored voice line: the event it belongs to, when it may be said, and its text.
 * {@code requiresRecruited} and {@code forbidsRecruited} name another companion that must,
 * or must not, be recruited for the line to be said.
 */
public record VoiceLine(
        String event,
        int index,
        String text,
        boolean sayOnce,
        ResourceLocation requiresRecruited,
        ResourceLocation forbidsRecruited,
        int minAffinity,
        int maxAffinity,
        @Nullable String unlocks,
        @Nullable JsonObject conditions) {

    public static VoiceLine plain(String event, int index, String text) {
        return new VoiceLine(event, index, text, false, null, null,
                Integer.MIN_VALUE, Integer.MAX_VALUE, null, null);
    }

    /** Stable identity for the once-only set, e.g. {@code "first_meeting#0"}. */
    public String key() {
        return event + "#" + index;
    }

    /**
     * Whether this line may be said now. A {@code null} {@code requiresRecruited}/{@code forbidsRecruited}
     * puts no constraint: the default. {@code minAffinity}/{@code maxAffinity} default to unbounded,
     * so a line with none of these set is always allowed.
     */
    public boolean allows(CompanionEntity speaker, CompanionProgress store, ResourceLocation self) {
        // Once-only lines are tracked per speaking companion by key(), so renumbering a JSON array
        // changes which lines count as said.
        if (sayOnce && store.hasSaidVoiceLine(self, key())) return false;
        // The affinity bounds are inclusive on both ends.
        if (speaker.getAffinity() < minAffinity || speaker.getAffinity() > maxAffinity) return false;
        if (requiresRecruited != null && store.stage(requiresRecruited) != RecruitStage.RECRUITED) return false;
        if (forbidsRecruited != null && store.stage(forbidsRecruited) == RecruitStage.RECRUITED) return false;
        if (conditions == null) return true;
        // A line with conditions needs an owner who is a ServerPlayer online; otherwise it is
        // never said.
        return speaker.getOwner() instanceof net.minecraft.server.level.ServerPlayer owner
                && CommentConditions.matches(speaker, owner, conditions);
    }
}
