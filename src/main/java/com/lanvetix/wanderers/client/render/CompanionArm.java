package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Finds a companion's arm bones and derives the <b>shoulder</b> point from
 * the bone's pivot.
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionArm {

    /** Shoulder height as a fraction of the entity eye height, used when the
     *  arm bone gives no usable pivot height. */
    private static final double SHOULDER_FRAC = 0.83;
    /** Lateral shoulder offset from the centreline, blocks. */
    private static final double SHOULDER_LATERAL = 0.28;

    private CompanionArm() {}

    /** The named arm bone, or null when the rig has no such bone. */
    public static GeoBone bone(GeoModel<CompanionEntity> model, boolean right) {
        // Matched through normalise, so names such as "RightArm" or "right-arm" also match.
        return find(model, right ? "right_arm" : "left_arm");
    }

    /**
     * The shoulder point for one side, offset along {@code herRight} (her
     * right direction). The height and lateral offset come from the arm
     * bone's pivot, falling back to the {@link #SHOULDER_FRAC} eye-fraction
     * estimate and {@link #SHOULDER_LATERAL} when the bone is missing or its
     * pivot gives no positive value.
     */
    public static Vec3 shoulder(CompanionEntity entity, GeoBone arm, Vec3 herRight, boolean right,
                                float partial) {
        // Pivots are in model pixels; dividing by 16 gives blocks, so a pivot Y of 22 gives a
        // height of 1.375.
        double h = arm == null ? 0.0 : arm.getPivotY() / 16.0;
        // Absolute value: the side comes from the sign applied below, not from the pivot's own
        // sign.
        double lat = arm == null ? 0.0 : Math.abs(arm.getPivotX()) / 16.0;
        // A missing bone leaves 0, so both values fall back. A zero or negative pivot also falls
        // back.
        if (h <= 0.0) h = entity.getEyeHeight() * SHOULDER_FRAC;
        if (lat <= 0.0) lat = SHOULDER_LATERAL;
        Vec3 base = entity.getPosition(partial);
        // The left side uses the negated right vector.
        return base
                .add(herRight.scale((right ? 1 : -1) * lat))
                .add(0, h, 0);
    }

    /**
     * Returns the first registered bone whose normalised name matches; null when none does.
     */
    public static GeoBone find(GeoModel<CompanionEntity> model, String name) {
        String want = normalise(name);
        for (GeoBone b : model.getAnimationProcessor().getRegisteredBones()) {
            if (normalise(b.getName()).equals(want)) return b;
        }
        return null;
    }

    /**
     * Keeps only letters and digits, lower-cased, so punctuation, spaces and case are ignored. Two
     * bones that differ only in those collide.
     */
    private static String normalise(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) out.append(Character.toLowerCase(c));
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }
}
