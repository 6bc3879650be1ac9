package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.FxProfiler;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.client.fx.LateFx;
import com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The high-resolution wing overlay, drawn at the companion's anchor bone.
 *
 * <p>The asset is a baked animation: the wings open from the bud pose up to the
 * first beat, then loop across the wingbeat clip (or play the dedicated flight
 * clip when one exists). Closing winds the opening clip back down. The ultimate
 * either plays its own clip with a per-vertex dissolve, or reuses the flight
 * clip and fades out.
 */
@OnlyIn(Dist.CLIENT)
public final class WingsHqLayer extends GeoRenderLayer<CompanionEntity> {

    /** Fade seam length at the loop join. */
    private static final float SEAM = 0.4f;

    /** Per-entity flight state: ramp progress and the current position in the clip. */
    private static final class State {
        boolean open;
        /**
         * -1 means no open has been ordered yet.
         */
        float opening = -1;  // elapsed since the open was ordered
        float beat;      // 0..clip length, modulo the clip length
        /**
         * -1 means no close is pending.
         */
        float closeFrom = -1;  // the clip instant the close was ordered from
        float closing;   // elapsed since the close was ordered
        /**
         * NaN marks the first call, which gets dt 0.
         */
        double lastNow = Double.NaN;
        float ultElapsed = -1;
        float rate = 1;
        /**
         * Seconds spent in the beat loop since opening; this drives the flyBlend ease-in.
         */
        float played;
        // Where in the flight clip the wings were when the close was ordered;
        // negative when the flight clip was not playing.
        float closeBeat = -1;
    }

    /** Length of the looping beat: the flight clip if present, else the beat span of the opening clip. */
    private static float beatLen(WingsHq hq) {
        // The .05 floor keeps the beat modulo away from zero or negative lengths.
        return hq.flyMesh != null ? Math.max(.05f, hq.flyMesh.clipEnd())
                : Math.max(.05f, hq.beatEnd - hq.beatStart);
    }

    // Keyed per companion entity so each copy keeps its own flight state.
    private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();

    /**
     * Scratch buffers of vertexCount * 3 floats (xyz), shared by every entity this layer draws.
     * Their contents are valid only within one renderForBone call.
     */
    private float[] pos = new float[0];
    private float[] tmp = new float[0];
    private float[] nrm = new float[0];
    private float[] fresTerm = new float[0];

    /** Per-vertex keep factor 0..1 while the ultimate clip dissolves, else null. */
    private float[] vKeep;

    private float[] keep = new float[0];

    /** Per-vertex rim at a dissolving wing's edge. */
    private float[] edgeTerm = new float[0];

    /** Per-vertex dissolve direction, packed into the light value for the wing shader; else null. */
    private float[] dirPerVertex;
    private static final float WING_GLOW_UNDER_SHADERS = .18f;

    public WingsHqLayer(final GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    // -- state -------------------------------------------------------------

    /** Seconds of game time, including the partial tick. */
    private static double now(final CompanionEntity entity, final float partialTick) {
        return (entity.level().getGameTime() + partialTick) / 20.0;
    }

    /**
     * Advance the open and close ramps and pick the tempo.
     */
    static void track(final CompanionEntity entity, final boolean open, final float ultElapsed, final float partialTick) {
        // The profile id's path picks the asset; a companion with none gets no state.
        WingsHq hq = WingsHq.forCompanion(ResourceLocation.parse(entity.getProfileId()).getPath());
        if (hq == null) return;
        // WeakHashMap, so a state goes away once its entity is no longer referenced.
        State st = STATES.computeIfAbsent(entity, e -> new State());
        st.ultElapsed = ultElapsed;
        double now = now(entity, partialTick);
        // Frame delta in seconds, clamped to 0..0.1. The first call after a new State gives 0, and
        // a stall or a backwards clock never moves the ramps more than 0.1 s in one step.
        float dt = Double.isNaN(st.lastNow) ? 0f : (float) Mth.clamp(now - st.lastNow, 0, .1);
        st.lastNow = now;

        // The ultimate's own clip is playing until the dissolve curve ends.
        boolean clipWin = hq.ultMesh != null && hq.dissolveCurve != null
                && ultElapsed >= 0
                && (ultElapsed / 20f) <= hq.dissolveCurve[hq.dissolveCurve.length - 2] + .05f;
        // Either the ultimate clip or the timed ultimate window shuts the flight state.
        if (clipWin || (hq.ultMesh == null && ultElapsed >= 9.17f && ultElapsed < 90f + hq.ultFade * 20)) {
            // The ultimate drops the flight state with no close ramp, so the wings do not wind
            // back afterwards. lastNow is already updated, so dt does not jump when tracking
            // resumes.
            st.open = false;
            st.closeFrom = -1;
            return;
        }

        if (open && !st.open) {
            st.open = true;
            // Reopening during a close resumes from where the wings were.
            st.opening = st.closeFrom >= 0 ? Math.max(0f, flightClipWhileClosing(hq, st) - hq.bud) : 0f;
            st.closeFrom = -1;
            st.beat = 0;
            st.played = 0;
        } else if (!open && st.open) {
            st.open = false;
            // Remember the flight-clip position only if the flight clip was playing.
            st.closeBeat = hq.flyMesh != null && st.opening >= hq.beatStart - hq.bud ? st.beat : -1;
            // The close winds back from no later than beatStart. A close ordered mid-loop starts
            // at the beat-start pose, and the flight pose is eased into it through closeBeat.
            st.closeFrom = Math.min(flightClipOpen(hq, st), hq.beatStart);
            st.closing = 0;
        }
        if (st.open) {
            // Phase 2 uses the takeoff rate. Gliding while sinking faster than .04 blocks per tick
            // uses the glide rate.
            st.rate = entity.getWingPhase() == CompanionEntity.WING_TAKEOFF ? hq.rateTakeoff
                    : (entity.isGliding() && entity.getDeltaMovement().y < -.04) ? hq.rateGlide
                    : hq.rateFly;
            // The opening ramp runs at real time; only the beat loop uses the rate.
            if (st.opening < hq.beatStart - hq.bud) {
                st.opening += dt;
            } else {
                // beatLen is at least .05, so the modulo never divides by zero.
                st.beat = (st.beat + dt * st.rate) % beatLen(hq);
                st.played += dt;
            }
        } else if (st.closeFrom >= 0) {
            st.closing += dt;
        }
    }

    /** Where on the opening clip the wings are now: still rising, or in the beat loop. */
    private static float flightClipOpen(WingsHq hq, State st) {
        return st.opening < hq.beatStart - hq.bud
                ? hq.bud + Math.max(0f, st.opening)
                : hq.beatStart + st.beat;
    }

    /** The clip position while closing, winding back at the close speed. */
    private static float flightClipWhileClosing(WingsHq hq, State st) {
        return st.closeFrom - st.closing * hq.flightCloseSpeed;
    }

    /** The dissolve hit colour over clip time: dark, ramp to peak, fade to rest, then hold. */
    private static float[] hitColor(final float t) {
        // t is clip seconds. Example: t .735 is halfway up the ramp, giving {.2, .3, .425}.
        final float[] bright = {.4f, .6f, .85f}, arm = {.15f, .23f, .38f};
        final float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
            if (t <= .65f) c[i] = 0;
            else if (t <= .82f) c[i] = bright[i] * (t - .65f) / .17f;
            else if (t <= 1.13f) c[i] = bright[i] + (arm[i] - bright[i]) * (t - .82f) / .31f;
            else c[i] = arm[i];
        }
        return c;
    }

    // -- render ------------------------------------------------------------

    @Override
    public void renderForBone(PoseStack poseStack, CompanionEntity entity, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        long fxT0 = FxProfiler.start();
        WingsHq hq = WingsHq.forCompanion(ResourceLocation.parse(entity.getProfileId()).getPath());
            if (hq == null) return;
            if (!bone.getName().equals(hq.anchorBone)) return;
            State st = STATES.get(entity);
            // Rendering only reads state made by track; an entity never tracked draws nothing.
            if (st == null) return;

            // Reallocated only when the vertex count changes; all three stay the same length.
            int n = hq.vertexCount * 3;
            if (pos.length != n) {
                pos = new float[n];
                tmp = new float[n];
                nrm = new float[n];
            }

            float e = st.ultElapsed;
            final float inStart = 9.17f, outStart = 90f;
            final boolean cineNow = ColumbinaKitHq.hidesWorld() && CinemaPlayer.playing(entity);
            float clipEndT = hq.dissolveCurve != null ? hq.dissolveCurve[hq.dissolveCurve.length - 2] + .05f : 0f;
            // Must match the clipWin and timed-window tests in track. ultElapsed is in ticks, /20
            // gives seconds, and ultFade is in seconds, *20 gives ticks.
            final boolean ultClip = hq.ultMesh != null && e >= 0 && (e / 20f) <= clipEndT;
            boolean ult = ultClip || hq.ultMesh == null && e >= inStart && e < outStart + hq.ultFade * 20;
            float dissolve = 0;
            float scale;
            vKeep = null;

            if (ultClip) {
                // Outside the cinematic, the third-person clip is used when there is one.
                BakedMesh m = !cineNow && hq.ult3pMesh != null ? hq.ult3pMesh : hq.ultMesh;
                float t = e / 20f;
                // Clamped to the clip end so the last frame holds through the .05 s tail before
                // clipEnd.
                m.pose(Math.min(t, m.clipEnd()), pos);
                // Scaling by 1 + width lets the front run past a vertex of order 1. Keep is 1
                // while val <= order and 0 once val >= order + width. Example: width .2, order .5,
                // val .6 gives keep (.5 + .2 - .6) / .2 = .5.
                float val = hq.dissolveAt(t) * (1 + hq.dissolveWidth);
                if (val > 0) {
                    if (keep.length != hq.vertexCount) keep = new float[hq.vertexCount];
                    for (int v = 0; v < hq.vertexCount; v++)
                        keep[v] = Mth.clamp((hq.dissolveOrder[v] + hq.dissolveWidth - val) / hq.dissolveWidth, 0, 1);
                    vKeep = keep;
                    dissolve = Mth.clamp(val, 0, 1);
                }
                scale = hq.ultScale;
            } else if (ult) {
                // Seconds since ultOpenAt (ticks). Frozen at outStart so the pose holds while the
                // fade runs.
                float t = (Math.min(e, outStart) - hq.ultOpenAt) / 20f;
                float toBeat = hq.beatStart - hq.bud;
                if (t <= 0) hq.pose(hq.bud, pos);
                else if (t < toBeat) hq.pose(hq.bud + t, pos);
                else loopPose(hq, (t - toBeat) * hq.ultBeatRate % Math.max(.05f, hq.beatEnd - hq.beatStart));
                if (e >= outStart) dissolve = Mth.clamp((e - outStart) / (hq.ultFade * 20), 0, 1);
                // The mesh grows by up to 12% as the timed fade runs.
                scale = hq.ultScale * (1 + .12f * dissolve);
                if (ColumbinaKitHq.hidesWorld() && CinemaPlayer.playing(entity)) {
                    scale *= 1.33f;
                }
            } else if (st.open) {
                if (st.opening < hq.beatStart - hq.bud) {
                    // Still rising through the opening clip.
                    hq.pose(hq.bud + Math.max(0f, st.opening), pos);
                } else {
                    if (hq.flyMesh != null) {
                        hq.flyMesh.pose(st.beat, pos);
                        // Ease in from the opening clip's beat-start pose.
                        if (st.played < hq.flyBlend) {
                            // tmp holds the beat-start pose, eased out over flyBlend seconds of
                            // played.
                            hq.pose(hq.beatStart, tmp);
                            blendInto(tmp, st.played / hq.flyBlend);
                        }
                    } else loopPose(hq, st.beat);
                }
                scale = hq.flightScale;
            } else {
                // closeFrom of -1 means no close is pending, so nothing is drawn.
                if (!(st.closeFrom >= 0)) return;
                float clip = flightClipWhileClosing(hq, st);
                // At or below bud the wings have fully folded, so nothing is drawn.
                if (clip <= hq.bud) return;
                hq.pose(clip, pos);
                // A close that began mid-flight eases from the flight-clip pose it left.
                if (st.closeBeat >= 0 && hq.flyMesh != null && st.closing < hq.flyBlend) {
                    hq.flyMesh.pose(st.closeBeat, tmp);
                    float k = st.closing / hq.flyBlend;
                    // Smoothstep, so the ease starts and ends with zero slope.
                    k = k * k * (3 - 2 * k);
                    for (int i = 0; i < pos.length; i++) pos[i] = tmp[i] + (pos[i] - tmp[i]) * k;
                }
                scale = hq.flightScale;
            }

            // Runs after every blend so the normals match the final positions.
            normals(hq);

            // Place the mesh at the pivot bone (if found), then the configured offset and scale.
            poseStack.pushPose();
            // Searches only below the anchor bone. Bone pivots are in pixels, and /16 converts
            // them to blocks.
            GeoBone pivot = find(bone, hq.pivotBone);
            if (pivot != null)
                poseStack.translate(pivot.getPivotX() / 16f, pivot.getPivotY() / 16f, pivot.getPivotZ() / 16f);
            poseStack.translate(hq.offset[0], hq.offset[1], hq.offset[2]);
            poseStack.scale(scale, scale, scale);

            PoseStack.Pose pose = poseStack.last();
            boolean shadowPass = IrisCompat.isRenderingShadowPass();
            boolean noShadow = LateFx.skipShadow();
            // Under shaders the geometry goes to the deferred buffer source.
            boolean shaderPath = LateFx.deferring();
            MultiBufferSource out = shaderPath ? LateFx.source(false) : bufferSource;
            // Per-pixel dissolve through the wing shader, only for the ultimate clip.
            boolean pixelDissolve = shaderPath && ultClip && WingShader.active()
                    && hq.dissolveDir != null;
            if (pixelDissolve) {
                float clipT = e / 20f;
                WingShader.state(hq.dissolveAt(clipT), clipT, hitColor(clipT));
                // The shader does the dissolve, so no per-vertex keep.
                vKeep = null;
                dirPerVertex = hq.dissolveDir;
            }
            // Needs the final pose matrix and normals. Only the glow draw uses fresTerm, and that
            // draw is also skipped in the shadow pass.
            if (!shadowPass) fresnel(hq, pose);

            // The ultimate clip fades through vKeep or the shader, so its alpha is not reduced by
            // dissolve.
            float a = hq.opacity * (ultClip ? 1 : 1 - dissolve);

            float[] tint = hq.tint;
            // Under shaders the body is lifted toward the glow colour.
            if (shaderPath) tint = new float[]{
                    .55f + .45f * hq.glow[0], .55f + .45f * hq.glow[1], .55f + .45f * hq.glow[2]};
            if (ult && ColumbinaKitHq.hidesWorld() && CinemaPlayer.playing(entity)) {
                tint = new float[]{
                        .55f + .45f * hq.glow[0], .55f + .45f * hq.glow[1], .55f + .45f * hq.glow[2]};
                // The alpha boost is capped at 1.
                a = Math.min(1, a * 1.6f);
            }
            if (!noShadow)
                draw(hq, pose, out.getBuffer(pixelDissolve
                                ? WingShader.feathers(hq.texSolid) : RenderType.entityTranslucent(hq.texSolid)),
                        LightTexture.FULL_BRIGHT, packedOverlay, argb(tint, 1, a), null, 0);

            if (!shadowPass) {
                // swell reaches 1 at dissolve .3. The glow factor is then strength * 2.2 * .49 ≈
                // 1.08 * strength, and it falls to 0 at dissolve 1.
                float swell = Mth.clamp(dissolve / .3f, 0, 1);
                float glowK = !ult ? hq.flightGlow
                        : ultClip ? hq.glowStrength
                        // While the timed ultimate fades, the glow first swells, then fades out.
                        : hq.glowStrength * (1 + 1.2f * swell) * (1 - dissolve) * (1 - dissolve);
                // The rim fades with the timed ultimate.
                float fresK = ult && !ultClip ? 1 - dissolve : 1;
                if (ult && ColumbinaKitHq.hidesWorld() && CinemaPlayer.playing(entity))
                    glowK *= 6.0f;
                float edgeK = 1;
                // Glow layers are toned down under shaders.
                if (shaderPath) {
                    glowK        *= WING_GLOW_UNDER_SHADERS;
                    edgeK        *= WING_GLOW_UNDER_SHADERS;
                }
                draw(hq, pose, out.getBuffer(pixelDissolve
                                ? WingShader.glow(hq.texGlow) : FxRenderTypes.additive(hq.texGlow)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        argb(hq.glow, glowK, 1), hq.fresnel, fresK);

                // Additive feather-edge layer over the glow.
                if (hq.edgeStrength > 0)
                    draw(hq, pose, out.getBuffer(pixelDissolve
                                    ? WingShader.glow(hq.texEdge) : FxRenderTypes.additive(hq.texEdge)),
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                            argb(hq.edge, hq.edgeStrength * fresK * edgeK, 1), null, 0);
            }

            if (!shadowPass && vKeep != null) {
                // A rim at the dissolve boundary: 4k(1-k) peaks at k=.5 and is zero at 0 and 1.
                float[] keepSaved = vKeep;
                if (edgeTerm.length != hq.vertexCount) edgeTerm = new float[hq.vertexCount];
                for (int v = 0; v < hq.vertexCount; v++) {
                    float k = keepSaved[v];
                    edgeTerm[v] = Mth.clamp(4 * k * (1 - k), 0, 1);
                }
                vKeep = edgeTerm;
                draw(hq, pose, out.getBuffer(FxRenderTypes.additive(hq.texGlow)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        argb(hq.dissolveEdge, 2.5f, 1), null, 0);
                vKeep = keepSaved;
            }
            // Cleared so later draws use the plain light value again.
            dirPerVertex = null;

            poseStack.popPose();
        FxProfiler.stop("hqWings", fxT0);
    }

    /** Smoothly blend the freshly-sampled position buffer in from {@code from}. */
    private void blendInto(final float[] from, float k) {
        k = Mth.clamp(k, 0, 1);
        k = k * k * (3 - 2 * k);
        for (int i = 0; i < pos.length; i++) pos[i] = from[i] + (pos[i] - from[i]) * k;
    }

    /**
     * Position buffer for a point in the beat loop, blending toward the loop's
     * start over the last {@link #SEAM} seconds so the wrap has no step.
     */
    private void loopPose(final WingsHq hq, final float beat) {
        float len = hq.beatEnd - hq.beatStart;
        hq.pose(hq.beatStart + beat, pos);
        // Inside the last SEAM seconds, blend toward the pose at beatStart. Example: len
        // 1.2 and beat 1.0 give into .2 and k .5, halfway between the poses at beatStart + 1.0 and
        // beatStart.
        float into = beat - (len - SEAM);
        if (into > 0) {
            hq.pose(hq.beatStart, tmp);
            float k = into / SEAM;
            k = k * k * (3 - 2 * k);
            for (int i = 0; i < pos.length; i++) pos[i] += (tmp[i] - pos[i]) * k;
        }
    }

    /** Normals for the frame's positions. */
    private void normals(final WingsHq hq) {
        hq.mesh.normals(pos, nrm);
    }

    /**
     * Emit the mesh with one texture, each triangle as a quad with its last
     * vertex repeated. {@code vKeep} scales the colour per vertex, {@code fres}
     * adds a rim colour by the fresnel term, and {@code dirPerVertex}, when set,
     * replaces the light value with the packed dissolve direction.
     */
    private void draw(final WingsHq hq, final PoseStack.Pose pose, final VertexConsumer vc,
                      final int light, final int overlay, int colour, final float[] fres, final float fresK) {
        int[] tr = hq.tris;
        float[] uv = hq.uv;
        int a0 = colour >>> 24, r0 = colour >>> 16 & 0xff, g0 = colour >>> 8 & 0xff, b0 = colour & 0xff;
        for (int i = 0; i < tr.length; i += 3) {
            for (int k = 0; k < 4; k++) {
                // k = 3 repeats the third vertex, turning the triangle into a degenerate quad.
                int v = tr[i + Math.min(k, 2)];    // quad = tri + repeated last vertex
                int p = v * 3;
                int c = colour;
                if (vKeep != null) {
                    float kv = vKeep[v];
                    // Alpha and colour are scaled together, so kept-out vertices vanish in both
                    // translucent and additive passes.
                    c = (int) (a0 * kv) << 24 | (int) (r0 * kv) << 16 | (int) (g0 * kv) << 8 | (int) (b0 * kv);
                }
                if (fres != null) {
                    // f is 0..255 before the fres colour weights it. Each channel is capped at 255
                    // when the rim is added.
                    float f = fresTerm[v] * fresK * 255f;
                    if (vKeep != null) f *= vKeep[v];
                    int ca = c >>> 24, cr = c >>> 16 & 0xff, cg = c >>> 8 & 0xff, cb = c & 0xff;
                    c = ca << 24 | Math.min(255, cr + (int) (fres[0] * f)) << 16
                            | Math.min(255, cg + (int) (fres[1] * f)) << 8
                            | Math.min(255, cb + (int) (fres[2] * f));
                }
                vc.addVertex(pose, pos[p], pos[p + 1], pos[p + 2])
                        .setColor(c)
                        .setUv(uv[v * 2], uv[v * 2 + 1])
                        .setOverlay(overlay)
                        .setLight(dirPerVertex != null ? WingShader.packDir(dirPerVertex[v]) : light)
                        .setNormal(pose, nrm[p], nrm[p + 1], nrm[p + 2]);
            }
        }
    }

    /**
     * Per-vertex rim term from the angle between the view ray and the
     * transformed normal.
     */
    private void fresnel(final WingsHq hq, final PoseStack.Pose pose) {
        if (fresTerm.length != hq.vertexCount) fresTerm = new float[hq.vertexCount];

        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        Vector3f p = new Vector3f(), n = new Vector3f();
        for (int v = 0; v < hq.vertexCount; v++) {
            int i = v * 3;
            m.transformPosition(pos[i], pos[i + 1], pos[i + 2], p);
            nm.transform(nrm[i], nrm[i + 1], nrm[i + 2], n);
            float pl = p.length(), nl = n.length();
            // p is the eye-to-vertex ray and n the transformed normal. A degenerate length gives d
            // = 1, which means no rim.
            float d = pl > 1e-5f && nl > 1e-5f ? Math.abs(p.dot(n)) / (pl * nl) : 1;
            float r = 1 - d;
            // Power 3 skips Math.pow.
            float f = (hq.fresnelPower == 3f ? r * r * r : (float) Math.pow(r, hq.fresnelPower)) * hq.fresnelScale;
            fresTerm[v] = Mth.clamp(f, 0, 1);
        }
    }

    // -- bone attachment ---------------------------------------------------

    private static GeoBone find(final GeoBone bone, final String name) {
        // Depth-first; the first match wins.
        for (GeoBone child : bone.getChildBones()) {
            if (child.getName().equals(name)) return child;
            GeoBone deeper = find(child, name);
            if (deeper != null) return deeper;
        }
        return null;
    }

    private static int argb(final float[] rgb, final float k, final float alpha) {
        // k scales only the colour channels. Each channel is clamped to 0..1 before conversion to
        // 0..255.
        int a = (int) (Mth.clamp(alpha, 0, 1) * 255);
        int r = (int) (Mth.clamp(rgb[0] * k, 0, 1) * 255);
        int g = (int) (Mth.clamp(rgb[1] * k, 0, 1) * 255);
        int b = (int) (Mth.clamp(rgb[2] * k, 0, 1) * 255);
        return a << 24 | r << 16 | g << 8 | b;
    }
}
