package com.lanvetix.wanderers.client.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A baked vertex-animation mesh, parsed once, ready to pose each frame.
 *
 * Positions arrive as quantised frames and are interpolated between the two nearest on every pose.
 */
@OnlyIn(Dist.CLIENT)
public final class BakedMesh {
	public final int vertexCount;
	public final float fps;
	public final int frameCount;
	/** Baked rest-pose UVs. */
	public final float[] uv;
	public final int[] tris;

	private final char[] frames; // frameCount * vertexCount * 3, raw quantised positions
	private final float[] lo = new float[3];
	private final float[] step = new float[3];

	public BakedMesh(byte[] bytes) {
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The four magic bytes are checked in order, and the first mismatch fails.
		if (b.get() != 'W' || b.get() != 'W' || b.get() != 'N' || b.get() != 'G') {
			throw new IllegalArgumentException("not a baked mesh");
		}
		// The version is read as a signed little-endian short.
		int version = b.getShort();
		if (version != 1) throw new IllegalArgumentException("unknown baked mesh version " + version);
		b.getShort(); // unused
		vertexCount = b.getInt();
		int triCount = b.getInt();
		frameCount = b.getInt();
		fps = b.getFloat();

		float[] hi = new float[3];
		for (int a = 0; a < 3; a++) lo[a] = b.getFloat();
		for (int a = 0; a < 3; a++) hi[a] = b.getFloat();
		// Spreads the 0..65535 quantised range over lo..hi. For example, with lo 0 and hi 2, 65535
		// decodes to 2 and 32768 to about 1.0.
		for (int a = 0; a < 3; a++) step[a] = (hi[a] - lo[a]) / 65535f;

		uv = new float[vertexCount * 2];
		for (int i = 0; i < uv.length; i++) uv[i] = b.getFloat();

		tris = new int[triCount * 3];
		// Indices are unsigned 16-bit, so at most 65536 vertices can be addressed.
		for (int i = 0; i < tris.length; i++) tris[i] = b.getShort() & 0xFFFF;

		frames = new char[frameCount * vertexCount * 3];
		// char reads as unsigned 16-bit, so quantised values never come out negative.
		for (int i = 0; i < frames.length; i++) frames[i] = b.getChar();
	}

	/** Time of the last frame, in seconds. */
	public float clipEnd() {
		// With 30 frames at 30 fps, the clip ends at 29/30 ≈ 0.967 s.
		return (frameCount - 1) / fps;
	}

	/** Pose every vertex at {@code seconds} into the clip, writing local positions into {@code out}. */
	public void pose(float seconds, float[] out) {
		// Clamped, so time past the end holds the last frame and negative time holds the first.
		// Nothing loops.
		float f = Math.max(0, Math.min(seconds * fps, frameCount - 1));
		int f0 = (int) f;
		// On the last frame f1 equals f0, so k has no effect.
		int f1 = Math.min(f0 + 1, frameCount - 1);
		float k = f - f0;
		int o0 = f0 * vertexCount * 3;
		int o1 = f1 * vertexCount * 3;
		// out needs at least vertexCount × 3 floats.
		for (int i = 0; i < vertexCount * 3; i++) {
			int a = i % 3;
			float p0 = lo[a] + frames[o0 + i] * step[a];
			float p1 = lo[a] + frames[o1 + i] * step[a];
			out[i] = p0 + (p1 - p0) * k;
		}
	}

	/**
	 * Recompute area-weighted normals for a pose. Degenerate normals fall back to straight up.
	 */
	public void normals(float[] pos, float[] nrm) {
		Arrays.fill(nrm, 0f);
		for (int i = 0; i < tris.length; i += 3) {
			int a = tris[i] * 3, b = tris[i + 1] * 3, c = tris[i + 2] * 3;
			float ux = pos[b] - pos[a], uy = pos[b + 1] - pos[a + 1], uz = pos[b + 2] - pos[a + 2];
			float vx = pos[c] - pos[a], vy = pos[c + 1] - pos[a + 1], vz = pos[c + 2] - pos[a + 2];
			// The cross product's length is twice the triangle's area, so summing it unnormalised
			// weights each face by area. Winding sets the direction.
			float nx = uy * vz - uz * vy;
			float ny = uz * vx - ux * vz;
			float nz = ux * vy - uy * vx;
			nrm[a] += nx; nrm[a + 1] += ny; nrm[a + 2] += nz;
			nrm[b] += nx; nrm[b + 1] += ny; nrm[b + 2] += nz;
			nrm[c] += nx; nrm[c + 1] += ny; nrm[c + 2] += nz;
		}
		for (int i = 0; i < nrm.length; i += 3) {
			float l = (float) Math.sqrt(nrm[i] * nrm[i] + nrm[i + 1] * nrm[i + 1] + nrm[i + 2] * nrm[i + 2]);
			// Vertices used by no triangle end at zero length and get (0, 1, 0).
			if (l > 1e-8f) { nrm[i] /= l; nrm[i + 1] /= l; nrm[i + 2] /= l; }
			else nrm[i + 1] = 1f;
		}
	}
}
