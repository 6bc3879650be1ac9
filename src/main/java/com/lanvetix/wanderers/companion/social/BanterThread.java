package com.lanvetix.wanderers.companion.social;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A short, authored exchange — two companions talking to each other.
 */
public record BanterThread(
        String id,
        ResourceLocation a,
        ResourceLocation b,
        ResourceLocation guest,
        boolean sayOnce,
        /** The relation band the thread is written for, inclusive. */
        int minRelation,
        int maxRelation,
        List<String> requires,
        List<String> forbids,
        List<String> requiresTopic,
        int priority,
        int weight,
        int relationDelta,
        FollowupCategory followup,
        List<Line> lines,
        List<String> requiresAny,
        /** Required form per companion; an unlisted companion must be in the empty form. */
        Map<ResourceLocation, String> forms) {

    /**
     * One spoken line of the thread, from speaker to the companion it addresses.
     */
    public record Line(ResourceLocation speaker, ResourceLocation to, String text) {}

    /** Is the relation inside the band this thread is written for? */
    public boolean fitsRelation(int relation) {
        // Both bounds are inclusive. For example, a band of -10..10 accepts -10 and 10, and a band
        // with min above max never fits.
        return relation >= minRelation && relation <= maxRelation;
    }

    /** An unordered match of the two speakers. */
    public boolean isBetween(ResourceLocation x, ResourceLocation y) {
        // Order-insensitive, so a thread written as a/b also matches when b starts it.
        return (a.equals(x) && b.equals(y)) || (a.equals(y) && b.equals(x));
    }

    /** Does each of the two companions stand in the form this thread requires? */
    public boolean fitsForms(CompanionEntity one, CompanionEntity two) {
        return fitsForm(one) && fitsForm(two);
    }

    private boolean fitsForm(CompanionEntity who) {
        // The profile id is parsed as a ResourceLocation to look up forms. An unlisted companion
        // must report the empty form, so a form-specific companion fails threads that do not name
        // it.
        String want = forms.getOrDefault(ResourceLocation.parse(who.getProfileId()), "");
        return who.getForm().equals(want);
    }
}
