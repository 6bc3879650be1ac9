package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.fx.hq.CartethyiaKitHq;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.model.GeoModel;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Cartethyia's three swords, set in the world around her.
 *
 * When a sword comes out, its world position is pinned at the pivot; each frame the bone is then
 * offset by the difference between that anchor and the current pivot, so the sword stays put
 * while she moves. The back-sword and bow bones are shown or hidden from the same state.
 */
public final class CartethyiaSwords {
	private CartethyiaSwords() {}

	private static final String[] BONES = {"greensword", "bluesword", "purplesword"};
	/** Distance from her position to the sword pivot along the body yaw, in blocks. */
	private static final double PIVOT_Z = 1.1375;

	private static final class State {
		/** Bit {@code i} set while sword {@code i} was out last frame. */
		int seen;
		/** World position sword {@code i} hangs at while it is out. */
		final Vec3[] anchor = new Vec3[3];
	}

	/**
	 * Weak keys drop a companion's anchors once the entity is no longer referenced elsewhere.
	 */
	private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();

	/** Per back sword: hidden unless that sword is absorbed. */
	private static final String[] BACK = {"ysmglowtexiaosword4", "ysmglowtexiaosword3", "ysmglowtexiaosword2"};

    /** While Fleurdelys is active, show each back sword only if it is absorbed. */
	private static void back(CompanionEntity she, GeoModel<CompanionEntity> model) {
		int state = she.getCarteState();
		// Outside Fleurdelys (bit 0), the back swords keep whatever visibility they already had.
		if ((state & 1) == 0) return;
		// Bits 4–6 hold the absorbed swords, and bit i matches BACK[i].
		int absorbed = (state >> 4) & 7;
		for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
			String name = bone.getName().toLowerCase(Locale.ROOT);
			for (int i = 0; i < 3; i++) {
				if (!BACK[i].equals(name)) continue;
				boolean has = (absorbed & (1 << i)) != 0;
				bone.setHidden(!has);
				// Restores a zero-scaled absorbed sword to full size; a non-zero scale is left
				// alone.
				if (has && bone.getScaleX() == 0f) {
					bone.setScaleX(1f);
					bone.setScaleY(1f);
					bone.setScaleZ(1f);
				}
			}
		}
	}
    
    // Outside Fleurdelys, the DakaBowAttack bone is collapsed to zero scale.
	private static void fleurOnly(CompanionEntity she, GeoModel<CompanionEntity> model) {
		boolean fleur = (she.getCarteState() & 1) != 0;
		if (fleur) return;
		for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
			if ("DakaBowAttack".equals(bone.getName())) {
				bone.setScaleX(0f);
				bone.setScaleY(0f);
				bone.setScaleZ(0f);
				bone.resetStateChanges();
			}
		}
	}

	public static void apply(CompanionEntity she, GeoModel<CompanionEntity> model, float partialTick) {
		// Visibility is settled before any positions are moved.
		fleurOnly(she, model);
		back(she, model);
		CartethyiaKitHq.hideModelUltFx(she, model);
		// Bits 1–3 hold the swords that are out, and bit i matches BONES[i].
		int out = (she.getCarteState() >> 1) & 7;
		State s = STATES.computeIfAbsent(she, k -> new State());
		Vec3 now = pivotAt(she, partialTick);

		for (int i = 0; i < 3; i++) {
			boolean on = (out & (1 << i)) != 0;
			// The anchor is set only when the bit changes from off to on, so it stays fixed while
			// the sword is out.
			if (on && (s.seen & (1 << i)) == 0) {
				// First frame out: pin the sword where the pivot is now.
				s.anchor[i] = now;
			} else if (!on) {
				// Back in: drop the anchor so the next throw starts fresh.
				s.anchor[i] = null;
			}
		}
		// Updated even when nothing is out, so the next throw counts as a first frame.
		s.seen = out;

		if (out == 0) return;

		for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
			String name = bone.getName().toLowerCase(Locale.ROOT);
			for (int i = 0; i < 3; i++) {
				if (s.anchor[i] == null || !BONES[i].equals(name)) continue;
				// The anchor is still kept while hidden, so anchor() still answers for the HQ
				// drawing.
				if (CartethyiaKitHq.drawsSwords()) {
					// The HQ effects draw the swords themselves.
					bone.setHidden(true);
					continue;
				}
				// Offset the bone so the sword stays at its world anchor.
				Vec3 w = s.anchor[i].subtract(now);
				// Turn the world offset back by the interpolated body yaw into model space.
				float yaw = Mth.rotLerp(partialTick, she.yBodyRotO, she.yBodyRot) * Mth.DEG_TO_RAD;
				double c = Mth.cos(yaw);
				double sn = Mth.sin(yaw);
				double lx = w.x * c + w.z * sn;
				double lz = w.z * c - w.x * sn;
				// The offset is converted from blocks to model units at 16 per block. Z is
				// subtracted, while X and Y are added.
				bone.setPosX(bone.getPosX() + (float) (lx * 16d));
				bone.setPosY(bone.getPosY() + (float) (w.y * 16d));
				bone.setPosZ(bone.getPosZ() - (float) (lz * 16d));
				bone.resetStateChanges();
			}
		}
	}

	/** World anchor of sword {@code slot}, or null while it is not out. */
	public static Vec3 anchor(CompanionEntity she, int slot) {
		State s = STATES.get(she);
		// slot must be 0 to 2.
		return s == null ? null : s.anchor[slot];
	}

	/** Sword pivot in world space, offset along the interpolated body yaw. */
	private static Vec3 pivotAt(CompanionEntity she, float pt) {
		double x = Mth.lerp(pt, she.xo, she.getX());
		double y = Mth.lerp(pt, she.yo, she.getY());
		double z = Mth.lerp(pt, she.zo, she.getZ());
		float yaw = Mth.rotLerp(pt, she.yBodyRotO, she.yBodyRot) * Mth.DEG_TO_RAD;
		// At yaw 0 the pivot sits 1.1375 blocks toward -Z. At yaw 90 it sits 1.1375 toward +X.
		return new Vec3(x + PIVOT_Z * Mth.sin(yaw), y, z - PIVOT_Z * Mth.cos(yaw));
	}
}
