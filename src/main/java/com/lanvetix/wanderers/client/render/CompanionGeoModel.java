package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.EuthymiaIntro;
import com.lanvetix.wanderers.client.physics.CompanionPhysics;
import com.lanvetix.wanderers.client.physics.CompanionRig;
import com.lanvetix.wanderers.client.physics.CompanionRigs;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.RaidenKit;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationState;
import com.lanvetix.wanderers.lib.geckolib.cache.GeckoLibCache;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.loading.object.BakedAnimations;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Points {@link GeoModel} at the resources an entity's profile declares. When the entity has a
 * form, the form's files are looked up under the profile's namespace instead.
 * <p>
 * Fallback animation files are only handed out if they were actually baked by the loader.
 */
public class CompanionGeoModel extends GeoModel<CompanionEntity> {
    /**
     * An empty form uses the profile's own files. Any other form reads its files from the
     * profile's namespace, for example form "winter" under namespace "x" gives
     * x:geo/companion/winter.geo.json. The form must contain only characters valid in a resource
     * path, or building the location throws.
     */
    @Override
    public ResourceLocation getModelResource(CompanionEntity entity) {
        String form = entity.getForm();
        return form.isEmpty() ? profile(entity).modelResource()
                : ofForm(entity, "geo/companion/", form, ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CompanionEntity entity) {
        String form = entity.getForm();
        return form.isEmpty() ? profile(entity).textureResource()
                : ofForm(entity, "textures/entity/companion/", form, ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(CompanionEntity entity) {
        String form = entity.getForm();
        return form.isEmpty() ? profile(entity).animationResource()
                : ofForm(entity, "animations/companion/", form, ".animation.json");
    }

    /**
     * Returns at most two entries, extras first and reactions second. Only files already present
     * in the baked animation cache are listed, so nothing is returned for a file the loader never
     * baked.
     */
    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(CompanionEntity entity) {
        ResourceLocation id = profile(entity).id();
        // Per-profile extras file, named after the profile path in the profile's namespace.
        ResourceLocation extra = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "animations/companion/" + id.getPath() + "_extra.animation.json");
        Map<ResourceLocation, BakedAnimations> baked = GeckoLibCache.getBakedAnimations();
        boolean hasExtra = baked.containsKey(extra);
        // A profile-specific reactions file wins over the common one; either is used only if it
        // was actually baked.
        ResourceLocation own = ResourceLocation.fromNamespaceAndPath("wanderers",
                "animations/companion/reactions_" + id.getPath() + ".animation.json");
        ResourceLocation reactions = baked.containsKey(own) ? own : REACTIONS;
        // If the chosen reactions file was not baked, it is left out entirely; nothing further is
        // tried.
        boolean common = baked.containsKey(reactions);
        if (hasExtra && common) return new ResourceLocation[]{ extra, reactions };
        if (hasExtra) return new ResourceLocation[]{ extra };
        return common ? new ResourceLocation[]{ reactions } : NO_FALLBACKS;
    }

    /**
     * Shared empty result, so no new array is allocated on each call.
     */
    private static final ResourceLocation[] NO_FALLBACKS = new ResourceLocation[0];
    private static final ResourceLocation REACTIONS = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "animations/companion/reactions_common.animation.json");

    private ResourceLocation ofForm(CompanionEntity entity, String dir, String form, String ext) {
        return ResourceLocation.fromNamespaceAndPath(profile(entity).id().getNamespace(),
                dir + form + ext);
    }

    /** Sets the hidden flag on a bone and on every bone parented beneath it. */
    private static void hide(GeoBone bone, boolean hidden) {
        // Clearing the children-hidden flag lets each child's own flag, set by the recursion
        // below, decide whether it shows.
        bone.setHidden(hidden);
        bone.setChildrenHidden(false);
        for (GeoBone child : bone.getChildBones()) hide(child, hidden);
    }

    @Override
    public void setCustomAnimations(CompanionEntity entity, long instanceId,
                                    AnimationState<CompanionEntity> animationState) {
        // The rig names which bones are always hidden and which belong to the ward, shield and
        // sword; each is shown only in its state.
        CompanionRig rig = CompanionRigs.forModel(getModelResource(entity, null));
        // If the rig lists no hidden, ward, shield or sword bones, the per-bone visibility pass is
        // skipped.
        if (!rig.hidden().isEmpty() || !rig.withShield().isEmpty()
                || !rig.withSword().isEmpty() || !rig.ward().isEmpty()) {
            boolean ultimate = entity.isUltimateClipPlaying();
            // The ward does not show while the ultimate clip plays.
            boolean ward = entity.isWarding(rig.wardSpawn(), rig.wardReturn()) && !ultimate;
            boolean speaking = entity.isAuthorityBusy();
            // The shield sleeps during the ultimate, the ward and while she speaks.
            boolean shield = entity.hasGuard() && !ultimate && !ward && !speaking;
            // The rig decides whether only her own sword counts or any sword does.
            boolean armed = rig.swordNeedsEnchant() ? entity.wieldsOwnSword()
                    : entity.holdsSword();
            boolean sword = armed
                    && !ultimate
                    && !entity.isAdmiringArmor()
                    && !entity.isHoldingProp()
                    && !speaking;
            // The checks are tried in order: always-hidden, then ward, then shield, then sword. A
            // bone named in several lists follows the first one that matches. Bones in none of the
            // lists keep their current state.
            for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                String name = bone.getName().toLowerCase(Locale.ROOT);
                if (rig.hides(name)) hide(bone, true);
                else if (rig.isWard(name)) hide(bone, !ward);
                else if (rig.showsWithShield(name)) hide(bone, !shield);
                else if (rig.showsWithSword(name)) hide(bone, !sword);
            }
        }

        if (HarleyKit.isHer(entity)) {
            // Show only the prop matching her current weapon.
            int weapon = entity.getKitWeapon();
            // Weapon 1 shows the bat and weapon 2 shows the mallet. Any other value hides both.
            getBone("prop_bat").ifPresent(b -> hide(b, weapon != 1));
            getBone("prop_mallet").ifPresent(b -> hide(b, weapon != 2));
        }
        if (RaidenKit.isHer(entity)) {
            // The sword bone is hidden while her skill plays.
            getBone("sword").ifPresent(b -> hide(b, RaidenKit.isSkillPlaying(entity)));
            RaidenRing.apply(entity, this, animationState.getPartialTick());
            RaidenPuppet.apply(entity, this);
        }
        // The match is on the path only, so a "cartethyia" profile in any namespace qualifies.
        if (entity.getProfileId().endsWith(":cartethyia")) {
            CartethyiaSwords.apply(entity, this, animationState.getPartialTick());
        }
        CompanionHandHold.apply(entity, this);
        CompanionPoint.apply(entity, this);
        CompanionPhysics.apply(entity, this);
        CompanionEyes.apply(entity, this);
        CompanionPupils.apply(entity, this);
        CompanionPupils.applyBoneScale(entity, this);
        CompanionHorns.apply(entity, this);
        // The wings run before the look, because CompanionLook reads
        // CompanionFlightPose.appliedPitch in flight mode 2.
        CompanionWings.apply(entity, this, instanceId, animationState.getPartialTick());
        // After the wings.
        CompanionFlightPose.apply(entity, this);

        // The look adds its rotation on top of everything posed above it.
        CompanionLook.apply(entity, this);
        // This runs after the look. It sets the head's X rotation outright from the rest pose,
        // which replaces the look's pitch.
        if (entity.isEuthymiaFigure()) {
            eyesOfTheFigure(EuthymiaIntro.eyesOpen());
        }
    }

    /**
     * Tilts the head slightly off its rest pose and lowers the lids and brows by how far the eyes
     * are still shut.
     */
    private void eyesOfTheFigure(float open) {
        // The head is set to 5 degrees off its rest X rotation. This is an absolute value, not
        // added to the animated one.
        getBone("AllHead").ifPresent(b -> b.setRotX(
                b.getInitialSnapshot().getRotX() + (float) Math.toRadians(-5)));
        // If open is 0, each lid sits at -0.174 with Y scale 0.15 and each brow at -0.29. If open
        // is 1, all of them sit at 0 with lid scale 1.
        float shut = 1 - open;
        for (String lid : new String[]{"RightEyelid", "LeftEyelid"}) {
            getBone(lid).ifPresent(b -> { b.setPosY(-0.174f * shut); b.setScaleY(1 - 0.85f * shut); });
        }
        for (String brow : new String[]{"RightEyebrow", "LeftEyebrow"}) {
            getBone(brow).ifPresent(b -> b.setPosY(-0.29f * shut));
        }
    }

    /** Resolves the entity's profile, falling back to the registry's missing profile. */
    private CompanionProfile profile(CompanionEntity entity) {
        // parse throws on a malformed id. An id with no colon resolves in the "minecraft"
        // namespace.
        return CompanionRegistry.getOrMissing(ResourceLocation.parse(entity.getProfileId()));
    }
}
