package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.fx.hq.CartethyiaHq;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A golden seal drawn around the casting hand while a cast builds: a dark
 * backing disc, a glow, two counter-rotating rings and a circle of twinkling
 * stars.
 */
final class GaleSealFx {

	private GaleSealFx() {
	}

	private static ResourceLocation tex(String name) {
		return CartethyiaHq.tex(name);
	}

	private static final ResourceLocation SEAL = tex("seal");
	private static final ResourceLocation SEAL_INNER = tex("seal_inner");
	private static final ResourceLocation GLOW = tex("glow");
	private static final ResourceLocation STAR4 = tex("star4");
	private static final ResourceLocation SOFT_DISC = tex("soft_disc");

	private static final float[] GOLD = {1.00f, 0.62f, 0.18f};
	private static final float[] GOLD_HOT = {1.00f, 0.86f, 0.52f};
	private static final float[] AMBER_DARK = {0.30f, 0.16f, 0.04f};
	private static final float[] WHITE = {1.00f, 1.00f, 1.00f};

	static final float FROM = 1.0f;
	static final float TO = 18.0f;

	private static float ramp(float t, float a, float b) {
		return Mth.clamp((t - a) / (b - a), 0f, 1f);
	}

	private static float ease(float x) {
		return x * x * (3f - 2f * x);
	}

	/**
	 * Draw the seal around {@code hand} (camera-relative). It fades in from
	 * {@link #FROM} and is gone by {@link #TO}.
	 */
	static void draw(PoseStack ps, MultiBufferSource buffers, Vec3 hand, float age) {
		// Fades in over ticks 1..3.5 and out over 13..18; outside FROM..TO life is zero and
		// nothing is drawn.
		float life = ease(ramp(age, FROM, FROM + 2.5f))
			* (1f - ease(ramp(age, TO - 5f, TO)));
		if (life <= 0.002f) {
			return;
		}
		// Scale grows from 0.85 to 1 over ticks 1..7.
		float grow = 0.85f + 0.15f * ease(ramp(age, 1f, 7f));

		// hand is camera-relative, so its negation points at the camera; a hand at the camera
		// falls back to +Z instead of normalising a zero vector.
		Vec3 toCam = hand.lengthSqr() < 1e-6
			? new Vec3(0, 0, 1) : hand.scale(-1).normalize();
		// Backing, glow and outer ring sit 0.1 behind the hand and the inner ring 0.08 in front,
		// keeping the layers apart in depth.
		Vec3 back = hand.subtract(toCam.scale(0.1));
		Vec3 front = hand.add(toCam.scale(0.08));
		// Between 0.8 and 1.0.
		float breathe = 0.9f + 0.1f * Mth.sin(age * 0.9f);

		// A dark translucent disc behind the seal, so it stays readable against a bright sky.
		VertexConsumer orb = buffers.getBuffer(FxRenderTypes.translucent(SOFT_DISC));
		FxDraw.spriteAlpha(orb, ps, back.x, back.y, back.z, 1.30f * grow, AMBER_DARK,
			life * 0.75f);

		VertexConsumer g = buffers.getBuffer(FxRenderTypes.additive(GLOW));
		FxDraw.sprite(g, ps, back.x, back.y, back.z, 1.20f * grow, 0, GOLD, life * 0.45f * breathe);
		FxDraw.sprite(g, ps, hand.x, hand.y, hand.z, 0.50f * grow, 0, GOLD_HOT, life * 0.80f);
		FxDraw.sprite(g, ps, hand.x, hand.y, hand.z, 0.20f, 0, WHITE, life * 1.10f);

		// Outer ring slow and set back.
		VertexConsumer far = buffers.getBuffer(FxRenderTypes.additive(SEAL));
		FxDraw.sprite(far, ps, back.x, back.y, back.z, 0.78f * grow, age * 0.045f, GOLD,
			life * 1.2f * breathe);
		// A slightly larger, fainter copy of the outer ring as its rim.
		FxDraw.sprite(far, ps, back.x, back.y, back.z, 0.84f * grow, age * 0.045f, GOLD_HOT,
			life * 0.30f);
		// Inner ring in front, turning the other way and faster.
		VertexConsumer near = buffers.getBuffer(FxRenderTypes.additive(SEAL_INNER));
		FxDraw.sprite(near, ps, front.x, front.y, front.z, 0.52f * grow, -age * 0.07f, GOLD_HOT, life);

		// Eight small twinkling stars turning with the outer ring.
		VertexConsumer st = buffers.getBuffer(FxRenderTypes.additive(STAR4));
		Vec3 side = FxDraw.sideways(hand, new Vec3(0, 1, 0));
		if (side == null) {
			// If sideways finds no direction, world X is used.
			side = new Vec3(1, 0, 0);
		}
		// Perpendicular to both side and the view direction, so side and up span the seal's plane.
		Vec3 up = side.cross(toCam).normalize();
		for (int i = 0; i < 8; ++i) {
			// Same turn rate as the outer ring, stars 45 degrees apart.
			float a = age * 0.045f + i * Mth.TWO_PI / 8f;
			// At full size the stars alternate between radius about 0.30 and 0.21.
			float r = 0.39f * grow * (i % 2 == 0 ? 0.78f : 0.55f);
			Vec3 at = back.add(side.scale(Mth.cos(a) * r)).add(up.scale(Mth.sin(a) * r));
			// Clamping the negative half keeps each star dark for about half its cycle.
			float tw = Math.max(0f, Mth.sin(age * 0.8f + i * 1.9f));
			FxDraw.sprite(st, ps, at.x, at.y, at.z, 0.10f, 0, GOLD_HOT, life * tw);
		}
	}
}
