package com.lanvetix.wanderers.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvetix.wanderers.client.fx.hq.CartethyiaHq;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The impact of a gale along its cast line. Blocks on both sides of the line
 * are lifted and tilted away from it as a wave travels outward, then settle
 * back. Glass diamonds with bright edges stand across the line, and a short
 * light flares just ahead of the start.
 *
 *   <p>Lifted blocks are real block models drawn slightly scaled down, so they
 * do not sit exactly on the world's own faces.
 */
final class GaleHitFx {

	private GaleHitFx() {
	}

	private static final ResourceLocation GLOW = CartethyiaHq.tex("glow");
	private static final ResourceLocation BEAM = CartethyiaHq.tex("beam");
	private static final ResourceLocation STAR4 = CartethyiaHq.tex("star4");
	private static final ResourceLocation CROSS_H = CartethyiaHq.tex("cross_h");
	private static final ResourceLocation DEEP = CartethyiaHq.tex("dome_deep");

	private static final float[] BLUE = {0.18f, 0.48f, 1.00f};
	private static final float[] CYAN = {0.55f, 0.88f, 1.00f};
	private static final float[] WHITE = {1.00f, 1.00f, 1.00f};
	private static final float[] PALE_PINK = {1.00f, 0.82f, 0.95f};
	private static final float[] GLASS = {0.45f, 0.80f, 1.00f}; // the diamond bodies

	/** Ticks the wave takes to travel the full {@link #LEN}. */
	private static final float RUN = 6.0f;
	private static final float LEN = 19.0f;
	private static final float LIFT = 3.0f;
	/** When the lifted pieces begin to settle back. */
	private static final float SETTLE = 18.0f;
	private static final float GONE = 30.0f;

	/** Where the diamonds sit along the line. */
	private static final float[] DIAMOND_AT = {4.5f, 9.5f, 15.0f};
	private static final float DIAMOND_R = 2.4f, RING_T = 0.45f, DIAMOND_H = 2.7f;
	/** Width of the bright core of a diamond edge. */
	private static final float BAR = 0.07f;

	private static float ramp(float t, float a, float b) {
		return Mth.clamp((t - a) / (b - a), 0f, 1f);
	}

	private static float ease(float x) {
		return x * x * (3f - 2f * x);
	}

	private static float easeOutBack(float x) {
		float c1 = 1.70158f, c3 = c1 + 1f;
		float t = x - 1f;
		return 1f + c3 * t * t * t + c1 * t * t;
	}

	/**
	 * Draw the impact of a gale fired along {@code yaw}, {@code age} ticks after
	 * the cast.
	 *
	 * @param seed varies the per-block jitter from one cast to another.
	 */
	static void draw(PoseStack ps, MultiBufferSource buffers, Vec3 start,
			float yaw, float age, Vec3 cam, int seed) {
		// Outside 0..34 ticks nothing is drawn and the profiler is not touched.
		if (age < 0 || age > 34f) {
			return;
		}
		long t0 = FxProfiler.start();
		try {
			// yaw is in radians; at yaw 0 fwd is +Z and side is +X, so side is always fwd turned a
			// quarter turn in the horizontal plane.
			Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
			Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
			heave(ps, buffers, start, fwd, side, age, cam, seed);
			diamonds(ps, buffers, start, fwd, side, age, cam);
			light(ps, buffers, start, fwd, side, age, cam, seed);
		}
		finally {
			FxProfiler.stop("gale_hit", t0);
		}
	}

	/**
	 * How lifted the blocks at {@code s} along the line are at {@code age}, in
	 * 0..1. Blocks further out start later, so the lift travels as a wave.
	 */
	private static float heaveAt(float s, float age, float jitter) {
		// The wave reaches s at RUN*s/LEN ticks (e.g. 3 ticks at s 9.5, 6 at the far end), then
		// rises over 3 ticks.
		float born = RUN * s / LEN;
		float rise = ramp(age, born, born + 3f);
		// Overshoot on the way up, never below zero.
		float e = rise <= 0f ? 0f : (rise >= 1f ? 1f : Math.max(0f, easeOutBack(rise)));
		// Settling starts 3*jitter ticks after SETTLE and takes 8 ticks, so neighbouring blocks
		// drop at slightly different times.
		float fall = ease(ramp(age, SETTLE + jitter * 3f, SETTLE + 8f + jitter * 3f));
		return e * (1f - fall);
	}

	/**
	 * Lift the world's own blocks beside the cast line and tilt them away from
	 * it, each with its own jitter, then let them settle.
	 */
	private static void heave(PoseStack ps, MultiBufferSource buffers, Vec3 start,
			Vec3 fwd, Vec3 side, float age, Vec3 cam, int seed) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) {
			return;
		}
		// The direction the gale travels across the ground.
		float heading = (float) Math.atan2(fwd.x, fwd.z);
		// start is camera-relative; eye is its world position, needed to look up real blocks.
		Vec3 eye = start.add(cam);

		for (int s = 1; s < (int) LEN; s++) {
			for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
				for (int row = 0; row < 2; row++) {
					// One hash per step, side and row; h + 1 and h + 2 below give two more values
					// for the same block.
					int h = seed * 31 + s * 7 + (sideSign > 0 ? 3 : 0) + row * 11;
					float jit = FxDraw.hash(h);
					// The outer row lifts only 55% as far as the inner one.
					float rise = heaveAt(s, age, jit) * (row == 0 ? 1f : 0.55f);
					if (rise <= 0.01f) {
						continue;
					}
					// Two rows on each side of the line, sampled just below the start height.
					Vec3 at = eye.add(fwd.scale(s)).add(side.scale(sideSign * (0.6 + row)));
					// Rows sit 0.6 and 1.6 out from the line, and every sample uses this one
					// height, so ground above or below it is never lifted.
					BlockPos pos = BlockPos.containing(at.x, eye.y - 0.5, at.z);
					BlockState state = level.getBlockState(pos);
					if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) {
						continue; // only real blocks have a mesh to lift
					}
					// Lit like the open space above the block, as its top face would be.
					int light = LevelRenderer.getLightColor(level, pos.above());

					float j1 = FxDraw.hash(h + 1);
					float j2 = FxDraw.hash(h + 2);
					// Inner row tilts 12 + 14*jit degrees, outer row 5 + 8*jit, both scaled by
					// rise.
					float tilt = (row == 0 ? (12f + 14f * jit) : (5f + 8f * jit)) * rise;

					ps.pushPose();
					// Back to camera-relative for drawing.
					Vec3 c = at.subtract(cam);
					ps.translate(c.x, eye.y - cam.y - 0.5 + rise
							* (row == 0 ? 0.02f + 0.22f * j1 : 0.10f * j1), c.z);
					ps.mulPose(Axis.YP.rotation(heading));
					// Move the pivot to the block's outer edge for the tilt; the translate after
					// it moves it back.
					ps.translate(sideSign * 0.5f, 0, 0);
					// Tilt away from the line, hinged on the outer edge.
					ps.mulPose(Axis.ZP.rotationDegrees(-sideSign * tilt));
					ps.translate(-sideSign * 0.5f, 0, 0);
					// a little pitch along the travel
					ps.mulPose(Axis.XP.rotationDegrees((j2 - 0.5f) * 22f * rise));
					// and a little spin about up
					ps.mulPose(Axis.YP.rotation((jit - 0.5f) * 0.5f * rise));
					ps.scale(0.98f, 0.98f, 0.98f); // off the world's own faces
					// The block model spans 0..1, so this centres it on the pivot and the
					// rotations and scale act about its middle.
					ps.translate(-0.5, -0.5, -0.5);
					mc.getBlockRenderer().renderSingleBlock(state, ps, buffers, light, OverlayTexture.NO_OVERLAY);
					ps.popPose();
				}
			}
		}

		// A blue-white glow under the lifting front, fading as it settles.
		VertexConsumer g = buffers.getBuffer(FxRenderTypes.additive(GLOW));
		// A fixed jitter of 0.5 makes the glow follow the average wave; start is already
		// camera-relative here.
		for (int s = 1; s < (int) LEN; s++) {
			float rise = heaveAt(s, age, 0.5f);
			if (rise <= 0.01f) {
				continue;
			}
			Vec3 at = start.add(fwd.scale(s)).add(0, 0.35, 0);
			FxDraw.sprite(g, ps, at.x, at.y, at.z, 2.4f, 0, BLUE, rise * 0.9f);
			FxDraw.sprite(g, ps, at.x, at.y + 0.2, at.z, 1.1f, 0, CYAN, rise * 0.8f);
			FxDraw.sprite(g, ps, at.x, at.y, at.z, 0.6f, 0, WHITE, rise * 0.8f);
		}
	}

	/**
	 * Diamond-shaped frames standing across the line: a faint glass body between
	 * an outer and an inner ring, bright edges on both rings and a twinkle on
	 * one tip.
	 */
	private static void diamonds(PoseStack ps, MultiBufferSource buffers, Vec3 start,
			Vec3 fwd, Vec3 side, float age, Vec3 cam) {
		// Taken once; this holds because nothing in this method pushes the pose stack.
		Matrix4f m = ps.last().pose();
		Vec3 s2 = side;
		Vec3 up = new Vec3(0, 1, 0);

		// Pass 0 draws the translucent glass, pass 1 the additive edges and stars.
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < DIAMOND_AT.length; i++) {
				float s = DIAMOND_AT[i];
				// A diamond appears one tick after the wave passes its spot, e.g. about 2.4 ticks
				// for the first at 4.5.
				float born = RUN * s / LEN + 1f;
				float grow = ease(ramp(age, born, born + 3f));
				float fade = 1f - ease(ramp(age, SETTLE, SETTLE + 7f));
				float k = grow * fade;
				if (k <= 0.01f) {
					continue;
				}
				// Radius grows from 80% to full, 1.92 to 2.4, over 5 ticks.
				float r = DIAMOND_R * (0.8f + 0.2f * ease(ramp(age, born, born + 5f)));
				Vec3 c = start.add(fwd.scale(s)).add(0, DIAMOND_H, 0);
				float ro = r;
				// At full size this is about 2.4 - 0.64 = 1.76.
				float ri = r - RING_T * Mth.SQRT_OF_TWO; // inner tip along a 45-deg ring edge
				Vec3[] outer = new Vec3[4];
				Vec3[] inner = new Vec3[4];
				for (int j = 0; j < 4; j++) {
					// j 0..3 point along side, up, -side and down, so each diamond stands upright
					// across the line and outer[1] is its top tip.
					float ang = j * (Mth.HALF_PI);
					Vec3 dir = s2.scale(Mth.cos(ang)).add(up.scale(Mth.sin(ang)));
					outer[j] = c.add(dir.scale(ro));
					inner[j] = c.add(dir.scale(ri));
				}
				if (pass == 0) {
					// the faint glass body
					VertexConsumer glass = buffers.getBuffer(FxRenderTypes.translucent(DEEP));
					for (int j = 0; j < 4; j++) {
						int n = (j + 1) % 4;
						// One quad per side, filling the band between the outer and inner ring.
						Vec3[] q = {outer[j], outer[n], inner[n], inner[j]};
						float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
						for (int v = 0; v < 4; v++)
							FxDraw.vertexAlpha(glass, m, (float) q[v].x, (float) q[v].y, (float) q[v].z,
								uv[v][0], uv[v][1], GLASS, k * 0.28f);
					}
				}
				else {
					// a bright edge traced round each ring
					VertexConsumer bv = buffers.getBuffer(FxRenderTypes.additive(BEAM));
					for (int j = 0; j < 4; j++) {
						edge(bv, m, outer[j], outer[(j + 1) % 4], cam, k);
						edge(bv, m, inner[j], inner[(j + 1) % 4], cam, k * 0.9f);
					}
					VertexConsumer st = buffers.getBuffer(FxRenderTypes.additive(STAR4));
					// Twinkle runs 0..1, phase-shifted per diamond so they do not pulse together.
					float tw = 0.5f + 0.5f * Mth.sin(age * 0.7f + i * 1.9f);
					FxDraw.sprite(st, ps, outer[1].x, outer[1].y, outer[1].z, 0.7f, 0, WHITE, k * tw);
				}
			}
	}

	private static void edge(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 cam, float k) {
		// A wide faint cyan band under a narrow white core; the core's alpha may exceed 1, up to
		// the cap in strip.
		strip(vc, m, a, b, 0.35f, cam, CYAN, k * 0.8f);
		strip(vc, m, a, b, 0.07f, cam, WHITE, k * 1.3f);
	}

	/**
	 * A short pulsing light just ahead of the start of the line.
	 */
	private static void light(PoseStack ps, MultiBufferSource buffers, Vec3 start,
			Vec3 fwd, Vec3 side, float age, Vec3 cam, int seed) {
		// Fades in over ticks 1..3 and out over 10..20.
		float life = ease(ramp(age, 1f, 3f)) * (1f - ease(ramp(age, 10f, 20f)));
		if (life <= 0.002f) {
			return;
		}
		// Keeps the star between 0.6 and 1.0 of its size.
		float pulse = 0.8f + 0.2f * Mth.sin(age * 0.9f);
		Vec3 nose = start.add(fwd.scale(1.2f)).add(0, 1.1, 0);
		VertexConsumer g = buffers.getBuffer(FxRenderTypes.additive(GLOW));
		FxDraw.sprite(g, ps, nose.x, nose.y, nose.z, 3.5f, 0, PALE_PINK, life * 0.7f);
		VertexConsumer st = buffers.getBuffer(FxRenderTypes.additive(STAR4));
		FxDraw.sprite(st, ps, nose.x, nose.y, nose.z, 2.6f * pulse, 0, WHITE, life * 1.4f);
		VertexConsumer cross = buffers.getBuffer(FxRenderTypes.additive(CROSS_H));
		FxDraw.sprite(cross, ps, nose.x, nose.y, nose.z, 9.0f, 0, PALE_PINK, life * 0.6f);
	}

	/**
	 * A flat band from {@code from} to {@code to}, {@code width} across, turned
	 * sideways to the view.
	 */
	private static void strip(VertexConsumer vc, Matrix4f m, Vec3 from, Vec3 to,
			float width, Vec3 cam, float[] rgb, float alpha) {
		Vec3 dir = to.subtract(from);
		// A zero-length segment has no direction to normalise; near-invisible bands are skipped
		// too.
		if (dir.lengthSqr() < 1e-6 || alpha <= 0.002f) {
			return;
		}
		Vec3 side = FxDraw.sideways(from.add(to).scale(0.5).add(cam), dir.normalize());
		// With no sideways direction the band is skipped.
		if (side == null) {
			return;
		}
		Vec3 s = side.scale(width * 0.5f);
		Vec3[] q = {from.subtract(s), from.add(s), to.add(s), to.subtract(s)};
		float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
		for (int i = 0; i < 4; i++) {
			FxDraw.vertex(vc, m, (float) q[i].x, (float) q[i].y, (float) q[i].z,
				uv[i][0], uv[i][1], rgb, Math.min(alpha, 1.6f));
		}
	}

}
