package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.stat.CompanionIdentity;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A registered companion persona. The mechanical {@link CompanionStats} and
 * flavor {@link CompanionIdentity} are kept separate (see those classes).
 *
 * <p>{@code spiritOf} (null for real recruitables) names the character this
 * profile is a <em>spirit</em> of.
 *
 * <p>{@code requiresAwakening} marks a Spirit-line companion that has to pass
 * an awakening gate.
 */
public record CompanionProfile(
        ResourceLocation id,
        String displayName,
        String sourceWorld,
        String modelAuthor,
        String textureAuthor,
        String voiceAuthor,
        boolean enabledByDefault,
        CompanionStats stats,
        CompanionIdentity identity,
        RecruitReq recruitReq,
        GiftTaste giftTaste,
        @Nullable ResourceLocation spiritOf,
        boolean requiresAwakening
) {
    /** A non-spirit, always-live profile (the common case). */
    public CompanionProfile(
            ResourceLocation id, String displayName, String sourceWorld,
            String modelAuthor, String textureAuthor, String voiceAuthor,
            boolean enabledByDefault, CompanionStats stats, CompanionIdentity identity,
            RecruitReq recruitReq, GiftTaste giftTaste) {
        // The delegating constructors fix requiresAwakening to false; awakening() is the only path
        // shown here that sets it.
        this(id, displayName, sourceWorld, modelAuthor, textureAuthor, voiceAuthor,
                enabledByDefault, stats, identity, recruitReq, giftTaste, null, false);
    }

    /** A spirit-line profile (no awakening gate). */
    public CompanionProfile(
            ResourceLocation id, String displayName, String sourceWorld,
            String modelAuthor, String textureAuthor, String voiceAuthor,
            boolean enabledByDefault, CompanionStats stats, CompanionIdentity identity,
            RecruitReq recruitReq, GiftTaste giftTaste, @Nullable ResourceLocation spiritOf) {
        this(id, displayName, sourceWorld, modelAuthor, textureAuthor, voiceAuthor,
                enabledByDefault, stats, identity, recruitReq, giftTaste, spiritOf, false);
    }

    /**
     * A copy of this profile with {@link #requiresAwakening()} set; every other
     * component is unchanged.
     */
    public CompanionProfile awakening() {
        // Records are immutable, so this builds a new profile. Calling it on an already awakening
        // profile returns an equal copy.
        return new CompanionProfile(id, displayName, sourceWorld, modelAuthor, textureAuthor,
                voiceAuthor, enabledByDefault, stats, identity, recruitReq, giftTaste,
                spiritOf, true);
    }

    /** True if this profile is a spirit of another character. */
    public boolean isSpirit() {
        return spiritOf != null;
    }

    public ResourceLocation modelResource() {
        // Asset paths come from the id. Example: wanderers:rem resolves to
        // wanderers:geo/companion/rem.geo.json.
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "geo/companion/" + id.getPath() + ".geo.json");
    }

    public ResourceLocation textureResource() {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "textures/entity/companion/" + id.getPath() + ".png");
    }

    public ResourceLocation animationResource() {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "animations/companion/" + id.getPath() + ".animation.json");
    }

    @Nullable
    public ResourceLocation spiritOf() {
        return spiritOf;
    }
}
